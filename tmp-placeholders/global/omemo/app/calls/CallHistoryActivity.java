package global.omemo.app.calls;

/** TEMPORARY placeholder while areas are brought in in parallel; the real class replaces it and this file goes. */
public class CallHistoryActivity extends androidx.appcompat.app.AppCompatActivity {
}
