package global.omemo.app.miniapps.calls;

/** TEMPORARY placeholder while areas are brought in in parallel; the real class replaces it and this file goes. */
public class SmsThreadListActivity extends androidx.appcompat.app.AppCompatActivity {
}
