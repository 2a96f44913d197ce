package co.misazo.app;

/** TEMPORARY placeholder while areas are brought in in parallel; the real class replaces it and this file goes. */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity {
}
