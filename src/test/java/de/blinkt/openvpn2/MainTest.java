/*
 * Exercises Main through Host: login, importing base64 JSON settings from a picked file, fetching
 * newer settings over HTTP, choosing payloads and servers, connecting through a local socket
 * server, custom tweaks, logout, back, profile import, the crash handler and two helper methods.
 * server, payload and settings build the test data under fixed keys and base64-encode the whole
 * settings object. importSettings writes the file to external storage, grants the read permission,
 * reports it through onRequestPermissionsResult and picks the file in the dialog. Network tests
 * run LocalServer threads and wait with Host.waitFor, because the connection is made off the main
 * thread.
 */
package de.blinkt.openvpn2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.github.angads25.filepicker.model.FileListItem;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.mydns.bd.tunnel.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import de.blinkt.openvpn.core.InjectorService;
import de.blinkt.openvpn.core.VpnStatus;

import unnamed.ConfigBuilder;
import unnamed.CrashHandler;
import unnamed.ProfileStore;
import unnamed.StatusInfo;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** What an imported settings file's name ends with. */
    static final String SETTINGS_SUFFIX = "-13949562597855";

    /** The group whose servers Main lists before a payload is chosen. */
    static final String FIRST_GROUP = "-16457823498719";

    /**
     * A fresh Host for each test, built before any activity of that test.
     */
    final Host host = new Host();
    /**
     * The app's default preferences, which tests write to set flags before Main starts and read to
     * check what was stored.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    @After
    public void close() {
        host.close();
    }

    static String encode(String text) {
        // NO_WRAP keeps the encoded text on one line, the same form used for the settings file and
        // for the payload fields.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static JSONObject server(String name, String group, int port) throws JSONException {
        return new JSONObject().put("-22410648170975", name).put("-22371993465311", group)
                .put("-18656846754271", "127.0.0.1").put("-18678321590751", String.valueOf(port))
                .put("-18734156165599", "ssl.example").put("-18824350478815", "key")
                .put("-18888774988255", "token");
    }

    static JSONObject payload(String name, String group, int sort, String text) throws JSONException {
        // The name and text are base64 but the group is plain; sort decides the descending order
        // checked in sortsPayloadsByTheNumberOfTheirSortValueDescending, and the 2 goes under the
        // key that theEditDialogShowsTheStoredModeOfATweak fills with a tweak's mode.
        return new JSONObject().put("-22410648170975", encode(name)).put("-14555152986591", group)
                .put("-7008895447519", sort).put("-19494365376991", 2).put("-21251007001055", encode(text));
    }

    static String settings(JSONArray servers, JSONArray payloads) throws JSONException {
        // Version "7" unless a test needs another one.
        return settings("7", servers, payloads);
    }

    static String settings(String version, JSONArray servers, JSONArray payloads) throws JSONException {
        // The version is a string, as compareVersions takes it, and the fourth field is always an
        // empty array; the whole JSON text is base64-encoded into one line.
        return encode(new JSONObject().put("-46642853655007", version).put("-44714413339103", servers)
                .put("-44748773077471", payloads).put("-44787427783135", new JSONArray()).toString());
    }

    Main loggedIn() {
        // Logs in through the real form so the preferences hold a login, then returns the Main
        // that LoginActivity opened; the cast fails if the login did not reach Main.
        LoginActivity login = host.start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_user)).setText("me");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        host.idle();
        return (Main) host.current;
    }

    static void externalFile(String name, String content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Creates missing folders, and the stream below overwrites any file of the same name.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Picks a file of the external storage in the file picker that is shown. */
    void pick(String name) {
        // The last dialog shown must be the picker, or the cast throws.
        FilePickerDialog dialog = (FilePickerDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(com.github.angads25.filepicker.R.id.fileList);
        // Clicks every row whose name matches; if no row matches, nothing is selected and select
        // is still pressed.
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileListItem) list.getItemAtPosition(i)).getFilename().equals(name)) {
                // Passes a row view made fresh by the adapter, so the click does not depend on
                // which rows the list has laid out.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Confirms the choice, then idle lets Main read the file and update its views.
        dialog.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
        host.idle();
    }

    void importSettings(Main main, String name, String content) throws IOException {
        externalFile(name, content);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Grants the permission, then reports the grant with request code 99 as the system would;
        // the test expects Main to open the picker that pick looks for.
        main.onRequestPermissionsResult(99, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        pick(name);
    }

    static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static String shown(Spinner spinner) {
        // Reads the label the spinner shows for its selected row, not the data behind it.
        return ((TextView) spinner.getSelectedView()).getText().toString();
    }

    @Test
    public void startsWithNoSettings() {
        Main main = loggedIn();
        // All three lists start empty when no settings are stored.
        assertEquals(0, main.serverSpinner.getCount());
        assertEquals(0, main.payloadSpinner.getCount());
        assertEquals(0, main.payloadListView.getCount());
        // With nothing stored, the version line is a fixed prefix followed by 0.
        assertEquals("-17007579312607" + "0", text(main, R.id.servertextVersion));
        assertEquals(View.GONE, main.findViewById(R.id.custom_network_layout).getVisibility());

        // commit writes at once, so the new Main started next reads the flag while it is created.
        prefs.edit().putBoolean("-17046234018271", true).commit();
        main = host.start(Main.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.custom_network_layout).getVisibility());
    }

    @Test
    public void importsSettingsFromAPickedFile() throws Exception {
        Main main = loggedIn();
        String data = settings(new JSONArray().put(server("S1", "G", 1)),
                new JSONArray().put(payload("P1", "G", 2, "x")).put(payload("P2", "H", 1, "y")));
        // Same data as below but the wrong file name, so only a toast and no payloads.
        importSettings(main, "other.txt", data);
        assertEquals("-14254505275871", ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.payloadSpinner.getCount());

        importSettings(main, "s" + SETTINGS_SUFFIX, data);
        // The version line now ends in the 7 from the imported settings.
        assertEquals("-14013987107295" + "7", text(main, R.id.servertextVersion));
        assertEquals(2, main.payloadSpinner.getCount());
        // P1 has sort 2 and P2 sort 1, so P1 comes first in the spinner and the list, and P2 is
        // row 1, matching the descending order.
        assertEquals("P1", shown(main.payloadSpinner));
        // S1 is shown because it shares group G with the selected P1.
        assertEquals("S1", shown(main.serverSpinner));
        ListView list = main.payloadListView;
        assertEquals(2, list.getCount());
        assertEquals("P2", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.vpn_item_title))
                .getText().toString());

        main.onRequestPermissionsResult(99, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied permission gives a toast and opens no picker.
        assertEquals("-16771356111327", ShadowToast.getTextOfLatestToast());

        importSettings(main, "bad" + SETTINGS_SUFFIX, "not settings");
        main = host.start(Main.class); // a stored file that is not settings shows the fallback version
        // The stored text is not valid settings, so the version line ends in a fixed marker
        // instead of a number.
        assertEquals("-17007579312607" + "-46677213393375", text(main, R.id.servertextVersion));
    }

    @Test
    public void theUpdateCheckKeepsOnlyNewerSettingsFromTheServerSet() throws Exception {
        JSONArray servers = new JSONArray().put(server("S1", FIRST_GROUP, 1));
        // Lets the test change what the HTTP thread serves between the two checks.
        AtomicReference<String> served = new AtomicReference<>(settings("7", servers, new JSONArray()));
        // Port 0 takes any free port, bound to the loopback address only.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/settings.txt", exchange -> {
            // Sends whatever is current when the request comes in, with its exact length.
            byte[] body = served.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        // Counts Volley's worker threads before the test, so the end can wait until the ones the
        // checks started are gone.
        long before = volleyThreads();
        // The test points Main at the local server through this property, set before loggedIn
        // creates Main.
        System.setProperty("settings.url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + http.getAddress().getPort() + "/settings.txt");
        try {
            Main main = loggedIn();
            // After login Main fetches the settings by itself on other threads, so waitFor keeps
            // idling until the spinner fills.
            host.waitFor(() -> main.serverSpinner.getCount() == 1);
            assertEquals("S1", shown(main.serverSpinner));

            main.findViewById(R.id.check_update_button).performClick();
            // The server still offers version 7, so the test expects a toast and the one server
            // kept.
            host.waitFor(() -> "-7322428060127".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(1, main.serverSpinner.getCount());

            // servers.put adds S2 to the same array and returns it, and the version rises to 8, so
            // this fetch counts as newer.
            served.set(settings("8", servers.put(server("S2", FIRST_GROUP, 2)), new JSONArray()));
            main.findViewById(R.id.check_update_button).performClick();
            host.waitFor(() -> "-7202168975839".equals(ShadowToast.getTextOfLatestToast()));
            // After an update from the server the version line has a different prefix than after a
            // file import, followed by 8.
            assertEquals("-7283773354463" + "8", text(main, R.id.servertextVersion));
            assertEquals(2, main.serverSpinner.getCount());
            // Waits until no more Volley workers run than before, so none outlive the test.
            host.waitFor(() -> volleyThreads() <= before);
        } finally {
            // Runs even when an assertion fails, so later tests neither read the property nor hit
            // the server.
            System.clearProperty("settings.url");
            http.stop(0);
        }
    }

    /** The live worker threads of Volley's request queues. */
    static long volleyThreads() {
        // Looks at every live thread in the JVM and counts those whose class is one of Volley's
        // two dispatchers.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher).count();
    }

    @Test
    public void aPayloadListsTheServersOfItsGroupAndTheChoicesComeBack() throws Exception {
        Main main = loggedIn();
        // Three servers, two in FIRST_GROUP and one in H, and two payloads, one for each group.
        importSettings(main, "s" + SETTINGS_SUFFIX, settings(
                new JSONArray().put(server("S1", FIRST_GROUP, 1)).put(server("S2", FIRST_GROUP, 2))
                        .put(server("S3", "H", 3)),
                new JSONArray().put(payload("P1", FIRST_GROUP, 1, "x")).put(payload("P2", "H", 2, "y"))));
        // P2 has sort 2 and P1 sort 1, so position 0 is P2 of group H, and only S3 is listed.
        main.payloadSpinner.setSelection(0);
        host.idle();
        assertEquals(1, main.serverSpinner.getCount());
        assertEquals("S3", shown(main.serverSpinner));

        // Position 1 is P1 of FIRST_GROUP, so both S1 and S2 are listed.
        main.payloadSpinner.setSelection(1);
        host.idle();
        assertEquals(2, main.serverSpinner.getCount());
        main.serverSpinner.setSelection(1);
        host.idle();
        assertEquals("S2", shown(main.serverSpinner));

        // A new Main must restore both choices from storage: P1 and the second server, S2.
        main = host.start(Main.class);
        assertEquals("P1", shown(main.payloadSpinner));
        assertEquals("S2", shown(main.serverSpinner));
    }

    /** A server on 127.0.0.1: reads the payload line, answers one line, then holds the connection. */
    static class LocalServer implements AutoCloseable {
        /**
         * Port 0 picks a free port, with a backlog of 50, on loopback only; tests read the chosen
         * port through socket.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * The first line of each connection, in the order they arrive, for the test to poll.
         */
        final BlockingQueue<String> payloads = new LinkedBlockingQueue<>();
        /**
         * Counts connections that the client ended in an orderly way.
         */
        final AtomicInteger closed = new AtomicInteger();

        LocalServer() throws IOException {
            // Accepts on its own thread and serves each client on a new one, so a tunnel held open
            // does not block later connections; the loop ends when close makes accept throw.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket client = socket.accept();
                        new Thread(() -> serve(client)).start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
        }

        private void serve(Socket client) {
            try (Socket c = client) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                // readLine drops the line end, so the payload "HELLO\r\n" is recorded as HELLO.
                payloads.add(in.readLine());
                // This status line is all the client ever receives: 17 bytes.
                c.getOutputStream().write("HTTP/1.1 200 OK\r\n".getBytes(StandardCharsets.UTF_8));
                // Reads until end of stream, so closed is counted only when the client closes; an
                // IOException skips the count.
                while (in.read() != -1) {
                    // the tunnel is up until the client closes it
                }
                closed.incrementAndGet();
            } catch (IOException e) {
                // the test ended
            }
        }

        @Override
        public void close() throws IOException {
            // Ends the accept loop only; threads already serving a client run until that client
            // closes.
            socket.close();
        }
    }

    /** Imports settings with one server, on the given port of 127.0.0.1, and one payload for it. */
    void importServer(Main main, int port) throws Exception {
        // The payload ends in CRLF so that LocalServer's readLine completes.
        importSettings(main, "s" + SETTINGS_SUFFIX, settings(new JSONArray().put(server("S1", FIRST_GROUP, port)),
                new JSONArray().put(payload("P1", FIRST_GROUP, 1, "HELLO\r\n"))));
    }

    /**
     * Connects for real and polls until the status view shows the text that the other tests also
     * treat as connected.
     */
    Main connected(LocalServer server) throws Exception {
        Main main = loggedIn();
        importServer(main, server.socket.getLocalPort());
        main.connectButton.performClick();
        host.waitFor(() -> text(main, R.id.status).equals("-5733290160607"));
        return main;
    }

    /**
     * True only in the idle layout: both spinners enabled, connect shown and disconnect gone.
     */
    static boolean controlsEnabled(Main main) {
        return main.serverSpinner.isEnabled() && main.payloadSpinner.isEnabled()
                && main.connectButton.getVisibility() == View.VISIBLE
                && main.disconnectButton.getVisibility() == View.GONE;
    }

    @Test
    public void connectNeedsTheLogin() throws Exception {
        // Main is started directly, so no login is stored.
        Main main = host.start(Main.class);
        // Port 1 is never contacted, because connect is refused before any network use.
        importServer(main, 1);
        main.connectButton.performClick();
        assertEquals("-16260255003103", ShadowToast.getTextOfLatestToast());
        // Peeking leaves the queue as it is; the test expects no service at all to have been
        // started.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(controlsEnabled(main));
    }

    @Test
    public void connectsThroughTheTunnelAndTheEngine() throws Exception {
        try (LocalServer server = new LocalServer()) {
            Main main = connected(server);
            // Waits up to five seconds for the payload line to reach the server.
            assertEquals("HELLO", server.payloads.poll(5, TimeUnit.SECONDS));
            assertTrue(InjectorService.isRunning);
            assertFalse(main.serverSpinner.isEnabled());
            assertEquals(View.GONE, main.connectButton.getVisibility());
            assertEquals(View.VISIBLE, main.disconnectButton.getVisibility());
            // 17 B is the status line LocalServer sends, and 7 B is the payload "HELLO\r\n" sent
            // out.
            assertEquals("17 B", text(main, R.id.bytes_in));
            assertEquals("7 B", text(main, R.id.bytes_out));

            // A config with an unclosed <ca> block, so the reconnect that the state below triggers
            // fails with that error while Main stays in front.
            ConfigBuilder.getInstance(main).setConfig("<ca>\n");
            VpnStatus.updateState("-5776239833567", "", 0, StatusInfo.LEVEL_NOTCONNECTED); // a state that Main reconnects on
            host.idle();
            assertEquals("<ca> is not closed", ShadowToast.getTextOfLatestToast());
            assertSame(main, host.current);
        }
    }

    @Test
    public void aServerThatDoesNotAnswerEndsStopped() throws Exception {
        int port;
        // Binds a free port and closes it again at once, so nothing listens there and connections
        // are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Main main = loggedIn();
        importServer(main, port);
        main.connectButton.performClick();
        // Polls the log until the message that marks the stop shows up.
        host.waitFor(() -> VpnStatus.getLastCleanLogMessage(main).equals("-6708247736799"));
        // The static flag must read false once the connection failed.
        assertFalse(InjectorService.isRunning);
        assertTrue(host.current instanceof Main);
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void onAPhoneTheListDrawsItsRowsAndTheirButtonsConnectFromTheStart() throws Exception {
        // Committed before login, so Main shows the custom network layout when it is created.
        prefs.edit().putBoolean("-17046234018271", true).commit();
        try (LocalServer server = new LocalServer()) {
            Main main = loggedIn();
            JSONArray payloads = new JSONArray();
            for (int i = 1; i <= 3; i++) {
                payloads.put(payload("P" + i, FIRST_GROUP, i, "HELLO\r\n"));
            }
            importSettings(main, "s" + SETTINGS_SUFFIX, settings(
                    new JSONArray().put(server("S1", FIRST_GROUP, server.socket.getLocalPort())), payloads));
            ListView list = main.payloadListView;
            // getChildCount counts only row views that were laid out, so all three rows are drawn.
            assertEquals(3, list.getChildCount());
            // The switch must be at least 96 dp wide in pixels: 96 at density 1, 192 at density 2.
            assertTrue(main.customTweaksSwitch.getWidth() >= 96 * main.getResources().getDisplayMetrics().density);

            // Uses the connect button of the row that is drawn on screen.
            list.getChildAt(0).findViewById(R.id.connect).performClick();
            host.waitFor(() -> text(main, R.id.status).equals("-5733290160607"));
            main.disconnectButton.performClick();
            // Waits until LocalServer has seen the client close once.
            host.waitFor(() -> server.closed.get() == 1);
            assertEquals("-6897226297823", text(main, R.id.status));
            assertTrue(controlsEnabled(main));
            assertFalse(InjectorService.isRunning);

            // A row view made fresh by the adapter, so its button reflects the current state;
            // clicking it while connected must disconnect, as the second click below checks.
            list.getAdapter().getView(0, null, list).findViewById(R.id.connect).performClick();
            host.waitFor(() -> text(main, R.id.status).equals("-5733290160607"));
            assertFalse(controlsEnabled(main));
            list.getAdapter().getView(0, null, list).findViewById(R.id.connect).performClick();
            // The second close counted by LocalServer.
            host.waitFor(() -> server.closed.get() == 2);
            assertEquals("-6897226297823", text(main, R.id.status));
            assertTrue(controlsEnabled(main));
        }
    }

    @Test
    public void anAuthenticationFailureLogsOut() throws Exception {
        try (LocalServer server = new LocalServer()) {
            connected(server);
            // This state is expected to log the user out.
            VpnStatus.updateState("-6313110745567", "", 0, StatusInfo.LEVEL_NOTCONNECTED);
            host.idle();
            // The default is true, so a missing key fails the check and only a stored false
            // passes.
            assertFalse(prefs.getBoolean("-6545038979551", true));
            assertTrue(host.current instanceof LoginActivity);
            // isShown checks that the login form is visible, unlike when a stored login finishes
            // LoginActivity at once.
            assertTrue(host.current.findViewById(R.id.login_button).isShown());
        }
    }

    @Test
    public void theEngineStartsOnlyWithTheUsersConsent() throws Exception {
        Intent consent = new Intent("consent");
        // prepare now returns an intent, so the user's consent is needed and the test expects Main
        // to go through LaunchVPN.
        ShadowVpnService.setPrepareResult(consent);
        try (LocalServer server = new LocalServer()) {
            Main main = loggedIn();
            importServer(main, server.socket.getLocalPort());
            main.connectButton.performClick();
            host.waitFor(() -> host.current instanceof LaunchVPN);
            LaunchVPN launch = (LaunchVPN) host.current;
            // The user declines, so LaunchVPN finishes and the status must not reach the connected
            // text.
            shadowOf(launch).receiveResult(consent, Activity.RESULT_CANCELED, null);
            host.idle();
            assertTrue(launch.isFinishing());
            assertNotEquals("-5733290160607", text(main, R.id.status));

            // Disconnect first brings back the idle controls, then a second LaunchVPN is awaited,
            // told apart from the first by identity.
            main.disconnectButton.performClick();
            main.connectButton.performClick();
            host.waitFor(() -> host.current instanceof LaunchVPN && host.current != launch);
            // This time the user agrees, and the connection completes.
            shadowOf(host.current).receiveResult(consent, Activity.RESULT_OK, null);
            host.idle();
            assertEquals("-5733290160607", text(main, R.id.status));
        }
    }

    static Dialog open(View button) {
        button.performClick();
        // Returns whatever dialog was shown last, which is the one the click opened if it opened
        // any.
        return ShadowDialog.getLatestDialog();
    }

    static String typed(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static String tweakName(Main main, int position) {
        // Reads the name field of the tweak at that position; optString gives an empty string if
        // the field is missing.
        return main.customNetworks.get(position).optString("-22410648170975");
    }

    Main withCustomTweaks() {
        // The flag is set before login so Main shows the tweak controls, and the switch turns them
        // on.
        prefs.edit().putBoolean("-17046234018271", true).commit();
        Main main = loggedIn();
        main.customTweaksSwitch.setChecked(true);
        return main;
    }

    @Test
    public void addsEditsAndDeletesCustomTweaks() throws Exception {
        Main main = withCustomTweaks();
        Dialog add = open(main.addTweakButton);
        type(add, R.id.custom_tweak_name, "T1");
        ((Spinner) add.findViewById(R.id.custom_tweak_mode)).setSelection(2);
        // Lets the spinner's selection listener run before generate is pressed.
        host.idle();
        externalFile("payload.txt", "GET / HTTP/1.1");
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission is already granted, so the test expects the picker to open at once.
        add.findViewById(R.id.custom_tweak_generate).performClick();
        pick("payload.txt");
        assertEquals("GET / HTTP/1.1", typed(add, R.id.custom_tweak_edit));
        add.findViewById(R.id.custok_tweak_save).performClick();
        // The first save gives its own toast, different from the toast after the second save
        // below.
        assertEquals("-12678252278239", ShadowToast.getTextOfLatestToast());

        add = open(main.addTweakButton);
        type(add, R.id.custom_tweak_name, "T2");
        ((Spinner) add.findViewById(R.id.custom_tweak_mode)).setSelection(1);
        type(add, R.id.custom_tweak_sni, "sni.example");
        add.findViewById(R.id.custok_tweak_save).performClick();
        assertEquals("-13593080312287", ShadowToast.getTextOfLatestToast());
        assertEquals(2, main.customNetworks.size());
        // The tweak just saved is the one selected.
        assertEquals("T2", tweakName(main, main.customNetworkSpinner.getSelectedItemPosition()));

        Dialog edit = open(main.editTweakButton);
        assertEquals("T2", typed(edit, R.id.custom_tweak_name));
        assertEquals("sni.example", typed(edit, R.id.custom_tweak_sni));
        // Editing replaces in place: T3 takes T2's position 1 and T1 stays at 0.
        type(edit, R.id.custom_tweak_name, "T3");
        edit.findViewById(R.id.custok_tweak_save).performClick();
        assertEquals(2, main.customNetworks.size());
        assertEquals("T1", tweakName(main, 0));
        assertEquals("T3", tweakName(main, 1));

        main.customNetworkSpinner.setSelection(0);
        ((AlertDialog) open(main.deleteTweakButton)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(1, main.customNetworks.size());
        assertEquals("T3", tweakName(main, 0));

        add = open(main.addTweakButton);
        // A tweak saved with only a name, in the dialog's default mode.
        type(add, R.id.custom_tweak_name, "Direct1");
        add.findViewById(R.id.custok_tweak_save).performClick();
        edit = open(main.editTweakButton);
        type(edit, R.id.custom_tweak_name, "Direct2");
        edit.findViewById(R.id.custok_tweak_save).performClick();
        assertEquals(2, main.customNetworks.size());
        // Direct2 may sit at 0 or 1, so T3's position is taken as 1 minus it: if Direct2 is at 0,
        // T3 is at 1.
        assertEquals("Direct2", tweakName(main, main.customNetworkSpinner.getSelectedItemPosition()));
        assertEquals("T3", tweakName(main, 1 - main.customNetworkSpinner.getSelectedItemPosition()));
    }

    @Test
    public void aTweakNeedsANameAndTheChoicesAreRemembered() throws Exception {
        Main main = withCustomTweaks();
        // Saving without a name gives a toast and stores nothing.
        open(main.addTweakButton).findViewById(R.id.custok_tweak_save).performClick();
        assertEquals("-11282387907039", ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.customNetworks.size());

        for (String name : new String[]{"A", "B"}) {
            Dialog add = open(main.addTweakButton);
            type(add, R.id.custom_tweak_name, name);
            add.findViewById(R.id.custok_tweak_save).performClick();
        }
        // Choosing B at position 1; a new Main must restore the switch, the visible spinner and
        // this choice.
        main.customNetworkSpinner.setSelection(1);
        host.idle();
        main = host.start(Main.class);
        assertTrue(main.customTweaksSwitch.isChecked());
        assertEquals(View.VISIBLE, main.customNetworkSpinner.getVisibility());
        assertEquals("B", tweakName(main, main.customNetworkSpinner.getSelectedItemPosition()));
    }

    @Test
    public void theEditDialogShowsTheStoredModeOfATweak() throws Exception {
        JSONArray tweaks = new JSONArray();
        for (int mode : new int[]{0, 2, 3, 4, 5}) {
            // Tweaks stored straight in the app's files before Main exists, with the modes 0, 2,
            // 3, 4 and 5 and an empty text.
            tweaks.put(new JSONObject().put("-22410648170975", "M" + mode).put("-12244460581343", "")
                    .put("-19494365376991", mode));
        }
        try (FileOutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), "-44838967390687"))) {
            // The tweaks go under the same key that settings uses for payloads, next to an empty
            // array as in settings.
            out.write(new JSONObject().put("-44748773077471", tweaks).put("-44787427783135", new JSONArray())
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        Main main = withCustomTweaks();
        // Stored modes 0, 2, 3, 4 and 5 must show at positions 0, 2, 1, 3 and 4, so mode 3 is
        // shown at 1.
        int[] positions = {0, 2, 1, 3, 4};
        for (int i = 0; i < positions.length; i++) {
            main.customNetworkSpinner.setSelection(i);
            // The edit dialog opens on the tweak selected just before.
            Dialog edit = open(main.editTweakButton);
            assertEquals(positions[i], ((Spinner) edit.findViewById(R.id.custom_tweak_mode)).getSelectedItemPosition());
        }
    }

    @Test
    public void logoutAndTheWarningOpenTheLogin() {
        Main main = loggedIn();
        Dialog logout = open(main.findViewById(R.id.logout));
        assertEquals("-45010766082527", ((TextView) logout.findViewById(R.id.confirm_title)).getText().toString());
        // Confirming must close the dialog, finish Main, store false under the login flag and open
        // LoginActivity.
        logout.findViewById(R.id.confirm_positive).performClick();
        host.idle();
        assertFalse(logout.isShowing());
        assertTrue(main.isFinishing());
        assertFalse(prefs.getBoolean("-6545038979551", true));
        assertTrue(host.current instanceof LoginActivity);

        main = loggedIn();
        // The warning reuses the confirm layout, with a red title, and its confirm also logs out.
        main.showWarningDialog();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(host.app.getColor(R.color.red),
                ((TextView) warning.findViewById(R.id.confirm_title)).getCurrentTextColor());
        warning.findViewById(R.id.confirm_positive).performClick();
        host.idle();
        assertFalse(prefs.getBoolean("-6545038979551", true));
        assertTrue(host.current instanceof LoginActivity);
    }

    @Test
    public void backAsksToExitAndOffersTheNetworkSettings() {
        Main main = loggedIn();
        // Back must show an exit dialog instead of finishing Main.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // This button starts an implicit intent, which Host.idle leaves queued, so the test can
        // read its action here.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertEquals("-17415601205727", shadowOf(host.app).getNextStartedActivity().getAction());
        assertFalse(main.isFinishing());
    }

    @Test
    public void importsVpnProfilesFromConfigFiles() throws Exception {
        Main main = loggedIn();
        // A small config whose <ca> block is closed, written under two names.
        String config = "client\nremote vpn.example 1194\n<ca>\nkey\n</ca>\n";
        externalFile("work.ovpn", config);
        externalFile("home.ovpn", config);
        File work = new File(Environment.getExternalStorageDirectory(), "work.ovpn");
        // Two import routes: code 392 gives a file URI in the data, and code 43 gives a path in an
        // extra.
        main.onActivityResult(392, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(work)));
        host.idle();
        main.onActivityResult(43, Activity.RESULT_OK, new Intent().putExtra("-18004011725279",
                new File(Environment.getExternalStorageDirectory(), "home.ovpn").getPath()));
        host.idle();
        // Profiles appear in import order.
        assertEquals("work.ovpn", main.profileAdapter.getItem(0).f);
        assertEquals("home.ovpn", main.profileAdapter.getItem(1).f);
        assertEquals(2, ProfileStore.getInstance(main).getProfiles().size());

        // A path below a regular file cannot be read, so the test expects the import-failed
        // message and an unchanged store.
        main.onActivityResult(392, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(work, "gone"))));
        host.idle();
        // The message with an empty argument is its fixed prefix, which is compared against the
        // toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(host.app.getString(R.string.import_failed, "")));
        assertEquals(2, ProfileStore.getInstance(main).getProfiles().size());
        // A cancelled result must neither finish Main nor start another activity.
        main.onActivityResult(231, Activity.RESULT_CANCELED, null);
        assertSame(main, host.current);
        assertFalse(main.isFinishing());
    }

    @Test
    public void theCrashHandlerWritesTheTraceAndHandsItOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before loggedIn, so that the handler Main installs hands exceptions on to this
        // recording one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            loggedIn();
            RuntimeException crash = new RuntimeException("boom");
            // Called directly on the test thread, so nothing is killed and the result can be
            // checked.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), handedOn);
            // The trace must have been written to the crash file in the app's files directory.
            byte[] trace = Files.readAllBytes(new File(host.app.getFilesDir(), CrashHandler.CRASH_FILE).toPath());
            assertTrue(new String(trace, StandardCharsets.UTF_8).contains("RuntimeException: boom"));
        } finally {
            // Restores the JVM-wide handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void comparesVersions() {
        Main main = loggedIn();
        String dot1 = "-46617083851231"; // the pattern that splits the first version
        String dot2 = "-46629968753119"; // and the second
        // A larger first part counts as newer, and equal versions do not, so only a strictly newer
        // version passes.
        assertTrue(main.compareVersions("3", "2"));
        assertFalse(main.compareVersions("2", "3"));
        assertFalse(main.compareVersions("2", "2"));
        // With equal leading parts, the version that has an extra part is newer.
        assertTrue(main.compareVersions("2" + dot1 + "1", "2"));
        assertFalse(main.compareVersions("2", "2" + dot2 + "1"));
        // Parts are compared as numbers: 10 beats 9, although "10" comes before "9" as text.
        assertTrue(main.compareVersions("1" + dot1 + "10", "1" + dot2 + "9"));
    }

    @Test
    public void sortsPayloadsByTheNumberOfTheirSortValueDescending() throws Exception {
        Main main = loggedIn();
        List<JSONObject> payloads = new ArrayList<>();
        // Sorted by number the order is 10, 9, 1, whereas sorting as text would put "9" first.
        for (int sort : new int[]{1, 10, 9}) {
            payloads.add(new JSONObject().put("-7008895447519", sort));
        }
        Collections.sort(payloads, main.createPayloadComparator());
        assertEquals(10, payloads.get(0).getInt("-7008895447519"));
        assertEquals(9, payloads.get(1).getInt("-7008895447519"));
        assertEquals(1, payloads.get(2).getInt("-7008895447519"));
    }
}
