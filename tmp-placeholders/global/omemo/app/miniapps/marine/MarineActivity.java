package global.omemo.app.miniapps.marine;

/** TEMPORARY placeholder while areas are brought in in parallel; the real class replaces it and this file goes. */
public class MarineActivity extends androidx.appcompat.app.AppCompatActivity {
}
