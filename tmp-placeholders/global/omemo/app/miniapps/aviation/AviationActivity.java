package global.omemo.app.miniapps.aviation;

/** TEMPORARY placeholder while areas are brought in in parallel; the real class replaces it and this file goes. */
public class AviationActivity extends androidx.appcompat.app.AppCompatActivity {
}
