/*
 * Checks that LoginActivity refuses a login with an empty password by showing a toast and keeping
 * the form, that it then stores the user and password under their preference keys and opens Main,
 * and that starting it again afterwards finishes it at once while Main stays in front.
 */
package de.blinkt.openvpn2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.mydns.bd.tunnel.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * A fresh Host for each test; its services are bound before any activity starts.
     */
    private final Host host = new Host();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    @After
    public void close() {
        host.close();
    }

    @Test
    public void formStoresTheLoginAndOpensMain() {
        LoginActivity login = host.start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_user)).setText("me");
        login.findViewById(R.id.login_button).performClick();
        host.idle();
        assertEquals(host.app.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
        // Nothing is stored while a field is still empty.
        assertFalse(prefs.contains("-16118521082335"));
        assertTrue(host.current instanceof LoginActivity);

        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        host.idle();
        // Both values are read back from the app's default preferences.
        assertEquals("me", prefs.getString("-16118521082335", null));
        assertEquals("secret", prefs.getString("-16170060689887", null));
        assertTrue(host.current instanceof Main);

        // With a login stored, LoginActivity finishes during setup, so idle brings Main back in
        // front.
        login = host.start(LoginActivity.class);
        assertTrue(login.isFinishing());
        // The test expects the form never to be inflated on this path.
        assertNull(login.findViewById(R.id.login_button));
        assertTrue(host.current instanceof Main);
    }
}
