/*
 * Drives the app from LoginActivity under Robolectric and prints, as text, the screen the run ends
 * on. It can first fill and submit the login form and wait for a settings download. Host is opened
 * at the start and closed at the end.
 */
package de.blinkt.openvpn2;

import android.widget.EditText;

import com.mydns.bd.tunnel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program on the Robolectric host (mvn -q test -Dtest=Start) and prints the texts of the
 * screen it reaches; with -Dlogin.user=... -Dlogin.password=... it logs in on the login form first,
 * and with -Dsettings.url=... it gives the update check a second to download the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        Host host = new Host();
        host.start(LoginActivity.class);
        String user = System.getProperty("login.user");
        String password = System.getProperty("login.password");
        // The form is filled only when the first screen really is LoginActivity and both
        // properties are given; otherwise the run just reports the screen that start() reached.
        if (host.current instanceof LoginActivity && user != null && password != null) {
            // Printing before typing shows the login form as it was first drawn, so the two dumps
            // can be compared.
            System.out.println(host.screen());
            ((EditText) host.current.findViewById(R.id.login_user)).setText(user);
            ((EditText) host.current.findViewById(R.id.login_password)).setText(password);
            host.current.findViewById(R.id.login_button).performClick();
            // idle() after the click lets whatever the click queued run, so host.current can move
            // on before the screen is read.
            host.idle();
        }
        if (System.getProperty("settings.url") != null) {
            // The real sleep gives a background download time to finish; the idle() after it then
            // runs what that download posted back.
            Thread.sleep(1000);
            host.idle();
        }
        System.out.println("== " + host.current.getClass().getSimpleName());
        System.out.println(host.screen());
        host.close();
    }
}
