package global.omemo.app.ptt;

/** TEMPORARY placeholder while areas are brought in in parallel; the real class replaces it and this file goes. */
public class PttTalkActivity extends androidx.appcompat.app.AppCompatActivity {
}
