/*
 * Settings screen for the map account and three boolean options. The account button shows the
 * stored username and opens a two-field dialog. Its OK writes both credentials to Preferences, the
 * ones CustomVehicleMaps signs in with. Each switch writes its preference on every toggle, so
 * there is no separate save step.
 */
package it.pelranex;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class UserSettingsActivity extends AppCompatActivity {

    private ToastHandler mToastHandler = new ToastHandler(this);
    private Preferences mPrefer = new Preferences(this);
    /**
     * Kept as a field so the dialog's OK handler can relabel it after saving.
     */
    private Button account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);

        account = findViewById(R.id.account);
        account.setText("ACCOUNT: " + mPrefer.get(Preferences.Map_Username));
        account.setOnClickListener(view -> EditAccount());

        BindSwitch(R.id.scan_auto, Preferences.Scan_Flag);
        BindSwitch(R.id.notification, Preferences.Enable_Notification);
        BindSwitch(R.id.notification_sound, Preferences.Enable_Notification_sound);
    }

    /**
     * The stored value is applied before the listener is attached, so setting the initial state
     * does not write it straight back.
     */
    private void BindSwitch(int id, String key) {
        Switch control = findViewById(id);
        control.setChecked(mPrefer.getbool(key));
        control.setOnCheckedChangeListener((button, checked) -> mPrefer.setbool(key, checked));
    }

    void EditAccount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icona);
        final View dialog_parameters = getLayoutInflater().inflate(R.layout.user_dialog, null);
        builder.setView(dialog_parameters);

        final TextView t1 = dialog_parameters.findViewById(R.id.first_text);
        final EditText e1 = dialog_parameters.findViewById(R.id.first_edit_text);
        final TextView t2 = dialog_parameters.findViewById(R.id.second_text);
        final EditText e2 = dialog_parameters.findViewById(R.id.second_edit_text);

        t1.setText("ACCOUNT USERNAME");
        e1.setHint("USERNAME");
        e1.setInputType(InputType.TYPE_CLASS_TEXT);

        t2.setText("ACCOUNT PASSWORD");
        e2.setHint("PASSWORD");
        e2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        e2.setTransformationMethod(PasswordTransformationMethod.getInstance());

        builder.setPositiveButton("OK", (dialog, which) -> {
            String Map_Username = e1.getText().toString();
            String Map_Password = e2.getText().toString();

            // Username is checked first, so with both fields empty only the username toast
            // appears. The AlertDialog closes after the click either way, so a refused entry saves
            // nothing and the user must reopen the dialog.
            if (Map_Username.length() == 0) {
                mToastHandler.showToast("USERNAME NON VALIDO", 50);
                return;
            }
            if (Map_Password.length() == 0) {
                mToastHandler.showToast("PASSWORD NON VALIDA", 50);
                return;
            }
            // Both values are written only after both checks pass, so one credential is never
            // replaced without the other.
            mPrefer.set(Preferences.Map_Username, Map_Username);
            mPrefer.set(Preferences.Map_Password, Map_Password);
            account.setText("ACCOUNT: " + Map_Username);
        });
        // Cancel leaves the stored credentials and the button label as they were.
        builder.setNegativeButton("CANCEL", (dialog, which) -> mToastHandler.showToast("OPERAZIONE ANNULLATA", 50));

        AlertDialog dialog = builder.create();
        dialog.setTitle("IMPOSTAZIONI ACCOUNT");
        dialog.show();
    }
}
