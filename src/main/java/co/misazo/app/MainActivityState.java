package co.misazo.app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The compose form's fields of MainActivity, kept as plain Java strings: its callers assign
 * nullable values (a draft's parts) and read them as strings.
 */
public abstract class MainActivityState extends AppCompatActivity {
    public String composeFromDraft = "";
    public String composeToDraft = "";
    public String composePendingToDraft = "";
    public String composeCcDraft = "";
    public String composeBccDraft = "";
    public String composeSubjectDraft = "";
    public String composeBodyDraft = "";
    public String currentDraftId = "";
}
