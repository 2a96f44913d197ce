package global.omemo.app.miniapps.run;

/** TEMPORARY placeholder while areas are brought in in parallel; the real class replaces it and this file goes. */
public class RunActivity extends androidx.appcompat.app.AppCompatActivity {
}
