/*
 * Shows the login form until a login has been saved, and after that goes straight to Main on every
 * start. A tap on the button checks that both fields are filled. It then stores the two texts and
 * a true flag in the default shared preferences and opens Main. The flag is written under the same
 * id that onCreate reads, -6545038979551L, so the next launch skips the form.
 */
package de.blinkt.openvpn2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Toast;

import com.mydns.bd.tunnel.R;

import unnamed.BaseActivity;
import unnamed.StringTable;

/** The launcher: asks for the login once, then opens the main screen. */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to false, so a fresh install shows the form.
        if (prefs.getBoolean(StringTable.decode(-6545038979551L), false)) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        final EditText user = (EditText) findViewById(R.id.login_user);
        final EditText password = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.login_button).setOnClickListener(view -> {
            String userName = user.getText().toString();
            String pass = password.getText().toString();
            // Only a field of length zero is refused; text made only of spaces counts as filled.
            if (userName.isEmpty() || pass.isEmpty()) {
                Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // commit writes synchronously, so the flag is stored before Main starts.
            prefs.edit()
                    .putString(StringTable.decode(-16118521082335L), userName)
                    .putString(StringTable.decode(-16170060689887L), pass)
                    .putBoolean(StringTable.decode(-6545038979551L), true)
                    .commit();
            openMain();
        });
    }

    private void openMain() {
        startActivity(new Intent(this, Main.class));
        // finish removes this screen, so Back from Main does not return to the form.
        finish();
    }
}
