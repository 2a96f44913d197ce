package eu.pelnemex.conversations.ui.activity;

/** TEMPORARY placeholder while areas are brought in in parallel; the real class replaces it and this file goes. */
public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {
}
