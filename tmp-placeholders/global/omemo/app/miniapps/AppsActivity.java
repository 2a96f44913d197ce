package global.omemo.app.miniapps;

/** TEMPORARY placeholder while areas are brought in in parallel; the real class replaces it and this file goes. */
public class AppsActivity extends androidx.appcompat.app.AppCompatActivity {
}
