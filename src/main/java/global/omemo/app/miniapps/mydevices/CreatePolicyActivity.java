package global.omemo.app.miniapps.mydevices;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.materialswitch.MaterialSwitch;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.miniapps.books.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a device policy, or edits one (extra {@code edit_policy_id}), from the server's policy
 * schema: a switch per boolean field and a text field otherwise, grouped by category. Only the
 * values that differ from the schema defaults are sent. On success the result carries
 * {@code policy_id} and {@code policy_name}.
 */
public class CreatePolicyActivity extends XmppActivity {

    public static final String EXTRA_EDIT_POLICY_ID = "edit_policy_id";

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** The current value of each field, by key. */
    private final JSONObject values = new JSONObject();
    private List<MyDevicesClient.PolicyField> fields = new ArrayList<>();

    private String editPolicyId;
    private EditText nameInput;
    private LinearLayout fieldsContainer;
    private View save;
    private TextView status;

    @Override
    public void onBackendConnected() {}

    @Override
    public void refreshUiReal() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_policy);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        editPolicyId = getIntent().getStringExtra(EXTRA_EDIT_POLICY_ID);
        ((TextView) findViewById(R.id.create_policy_title)).setText(editPolicyId == null
                ? R.string.create_policy_title_new : R.string.create_policy_title_edit);
        nameInput = findViewById(R.id.policy_name_input);
        fieldsContainer = findViewById(R.id.policy_fields);
        status = findViewById(R.id.policy_status);
        save = findViewById(R.id.policy_save);
        save.setEnabled(false);
        save.setOnClickListener(v -> onSave());
        status.setText(R.string.create_policy_loading);
        io.execute(this::loadInBackground);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        io.shutdownNow();
    }

    private void loadInBackground() {
        try {
            MyDevicesClient.PolicySchema schema = MyDevicesClient.getPolicySchema(getApplicationContext());
            MyDevicesClient.PolicyDetail detail = editPolicyId == null
                    ? null : MyDevicesClient.getPolicy(getApplicationContext(), editPolicyId);
            ui.post(() -> onLoaded(schema, detail));
        } catch (Exception e) {
            String message = e.getMessage();
            ui.post(() -> status.setText(getString(R.string.create_policy_load_failed_fmt, friendlyError(message))));
        }
    }

    private void onLoaded(MyDevicesClient.PolicySchema schema, MyDevicesClient.PolicyDetail detail) {
        fields = schema.fields;
        if (detail != null) {
            nameInput.setText(detail.name);
            if (!detail.editable) {
                status.setText(R.string.create_policy_not_editable);
                return;
            }
        }
        List<String> categories = new ArrayList<>(schema.categories);
        for (MyDevicesClient.PolicyField f : fields) {
            if (!categories.contains(f.category)) categories.add(f.category);
        }
        for (String category : categories) {
            TextView header = new TextView(this);
            header.setText(category);
            header.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleSmall);
            boolean any = false;
            for (MyDevicesClient.PolicyField f : fields) {
                if (!f.category.equals(category)) continue;
                if (!any) fieldsContainer.addView(header);
                any = true;
                Object initial = detail != null && detail.values.has(f.key) ? detail.values.opt(f.key) : defaultOf(f);
                addField(f, initial);
            }
        }
        status.setText("");
        save.setEnabled(true);
    }

    private void addField(MyDevicesClient.PolicyField f, Object initial) {
        try {
            values.put(f.key, initial);
        } catch (JSONException ignored) {
        }
        if ("boolean".equals(f.type)) {
            MaterialSwitch toggle = new MaterialSwitch(this);
            toggle.setText(f.label);
            toggle.setChecked(Boolean.TRUE.equals(initial) || "true".equals(String.valueOf(initial)));
            toggle.setOnCheckedChangeListener((button, checked) -> handlePolicyToggle(this, f, button, checked));
            toggle.setTag(f.key);
            fieldsContainer.addView(toggle);
        } else {
            EditText input = new EditText(this);
            input.setHint(f.label);
            input.setText(String.valueOf(initial));
            input.setTag(f.key);
            input.addTextChangedListener(new SimpleTextWatcher(s -> {
                try {
                    values.put(f.key, s.toString());
                } catch (JSONException ignored) {
                }
            }));
            fieldsContainer.addView(input);
        }
        if (!f.hint.isEmpty()) {
            TextView hint = new TextView(this);
            hint.setText(f.hint);
            fieldsContainer.addView(hint);
        }
    }

    /** A switch's change: keeps the field's new value for the save. */
    public static void handlePolicyToggle(CreatePolicyActivity a, MyDevicesClient.PolicyField field,
            CompoundButton button, boolean checked) {
        try {
            a.values.put(field.key, checked);
        } catch (JSONException ignored) {
        }
    }

    /** The schema default; a missing or null one is false for a switch and empty text otherwise. */
    static Object defaultOf(MyDevicesClient.PolicyField f) {
        if (f.defaultValue == null || f.defaultValue == JSONObject.NULL) {
            return "boolean".equals(f.type) ? Boolean.FALSE : "";
        }
        return f.defaultValue;
    }

    /** The values that differ from their field's default. */
    static JSONObject overrides(List<MyDevicesClient.PolicyField> fields, JSONObject values) throws JSONException {
        JSONObject out = new JSONObject();
        for (MyDevicesClient.PolicyField f : fields) {
            Object value = values.opt(f.key);
            if (value != null && !String.valueOf(value).equals(String.valueOf(defaultOf(f)))) out.put(f.key, value);
        }
        return out;
    }

    private void onSave() {
        String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            status.setText(R.string.create_policy_name_required);
            return;
        }
        JSONObject policy;
        try {
            policy = overrides(fields, values);
        } catch (JSONException e) {
            return;
        }
        save.setEnabled(false);
        status.setText(R.string.create_policy_saving);
        io.execute(() -> {
            try {
                MyDevicesClient.Policy saved = editPolicyId == null
                        ? MyDevicesClient.createPolicy(getApplicationContext(), name, policy)
                        : MyDevicesClient.updatePolicy(getApplicationContext(), editPolicyId, name, policy);
                ui.post(() -> {
                    setResult(RESULT_OK, new Intent()
                            .putExtra(PeerDetailActivity.EXTRA_POLICY_ID, saved.id)
                            .putExtra(PeerDetailActivity.EXTRA_POLICY_NAME, saved.name));
                    finish();
                });
            } catch (Exception e) {
                String message = e.getMessage();
                ui.post(() -> {
                    save.setEnabled(true);
                    status.setText(getString(R.string.create_policy_save_failed_fmt, friendlyError(message)));
                });
            }
        });
    }

    private String friendlyError(String marker) {
        return "admin_only".equals(marker) ? getString(R.string.my_devices_admin_only) : String.valueOf(marker);
    }
}
