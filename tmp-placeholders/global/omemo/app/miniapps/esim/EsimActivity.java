package global.omemo.app.miniapps.esim;

/** TEMPORARY placeholder while areas are brought in in parallel; the real class replaces it and this file goes. */
public class EsimActivity extends androidx.appcompat.app.AppCompatActivity {
}
