/*
 * Runs the main screen of a VPN client. It loads a settings JSON, which is a downloaded copy in
 * app storage or else a built-in encoded default, and which holds servers, payloads and networks.
 * It also loads a plain JSON of user tweaks, and fills spinners and a payload list from both. On
 * connect, startSelectedVpn combines the selected payload with a random server of the payload's
 * group, fills the ConfigBuilder singleton and starts InjectorService. The onTunnelReady callback
 * then parses that config into a stored VpnProfile and starts LaunchVPN. VpnStatus callbacks
 * rewrite the status text in updateState, the list rows read that text back to style their
 * buttons, and Volley requests pull newer settings and an expiry date using the stored login and a
 * hashed device fingerprint.
 */
package de.blinkt.openvpn2;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.mydns.bd.tunnel.R;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.InjectorService;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn2.activities.ConfigConverter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.ConfigBuilder;
import unnamed.ConfirmDialog;
import unnamed.CrashHandler;
import unnamed.CustomNetworkAdapter;
import unnamed.FileChooser;
import unnamed.PayloadAdapter;
import unnamed.ProfileStore;
import unnamed.ServerAdapter;
import unnamed.ServerItem;
import unnamed.ServerLoader;
import unnamed.StatusInfo;
import unnamed.StringCodec;
import unnamed.StringTable;
import unnamed.VpnProfile;

/**
 * Activity that is also the click listener of the connect and disconnect buttons, a VpnStatus
 * state and byte-count listener, and InjectorService's tunnel listener. It is registered with
 * VpnStatus in onResume and startSelectedVpn, and with the injector when injectorConnection
 * connects.
 */
public class Main extends BaseActivity implements View.OnClickListener, VpnStatus.StateListener, VpnStatus.ByteCountListener,
        InjectorService.TunnelListener {

    public static final String TAG = StringTable.decode(-52037332578783L);

    /**
     * Names of the servers in the current group. reloadServers refills this list in place, so
     * serverAdapter, which was built over this same list object, shows the change after
     * notifyDataSetChanged.
     */
    public ArrayList<String> serverNames;
    public ServerAdapter serverAdapter;
    public PayloadAdapter payloadAdapter;
    /**
     * Shared backing list of both payloadAdapter and payloadListAdapter. reloadPayloads clears and
     * refills it in place, so the spinner and the list always show the same entries in the same
     * sorted order.
     */
    public ArrayList<JSONObject> payloads;
    /**
     * Backing list of customNetworkAdapter. It is refilled in place by reloadCustomNetworks and
     * replaced with a new list only when setupNetworkSpinner runs again.
     */
    public List<JSONObject> customNetworks;
    public CustomNetworkAdapter customNetworkAdapter;
    /**
     * Request code compared in onActivityResult to store and show a returned profile. It is not
     * one of the codes 43, 231 or 392 handled further down.
     */
    public int profileRequestCode = 0x00005c;

    public Spinner serverSpinner;
    public Spinner payloadSpinner;
    public EditText customTweakEdit;
    public Spinner customNetworkSpinner;

    public ImageView addTweakButton;
    public ImageView editTweakButton;
    public ImageView deleteTweakButton;
    public Switch customTweaksSwitch;
    public AppUpdateManager appUpdateManager;
    public ListView payloadListView;
    public PayloadListAdapter payloadListAdapter;

    /**
     * AIDL handle to OpenVPNService, set asynchronously once vpnServiceConnection connects and
     * cleared on disconnect. The button handlers check it for null, but the stopVPN calls in
     * updateState use it directly and so assume the bind from onCreate has completed.
     */
    public IOpenVPNServiceInternal vpnService;
    public Button connectButton;
    public Button disconnectButton;

    public ArrayAdapter<VpnProfile> profileAdapter;

    /**
     * Last cleaned log message from VpnStatus. It is refreshed at the start of every updateState
     * run and matched by substring to choose the status text and the action to take.
     */
    public String lastStatus;

    /**
     * Set to true after each connect and to false after each disconnect, both from onClick and
     * from the list row buttons.
     */
    public Boolean vpnStarted = false;

    /**
     * One editor created in onCreate and reused. Every put on it is followed by commit, so the
     * stored spinner positions are written synchronously before the call returns.
     */
    public SharedPreferences.Editor prefsEditor;
    public SharedPreferences prefs;

    /**
     * Set by updateState whenever it handles a status that ends in a disconnect or in re-enabled
     * controls.
     */
    public boolean stateHandled = false;

    /**
     * In-process service reference that is non-null only while injectorConnection is bound.
     * stopVpnService checks it before closing the tunnel, so a stop before the bind completes only
     * calls stopService.
     */
    public InjectorService injectorService;

    /**
     * Connection to the local InjectorService. On connect it registers this activity as the tunnel
     * listener, which lets the service call onTunnelReady later.
     */
    public ServiceConnection injectorConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The cast works because InjectorService runs in this process and hands back its
            // LocalBinder; a binder from another process would fail this cast.
            InjectorService.LocalBinder binder = (InjectorService.LocalBinder) service;

            injectorService = binder.getService();
            injectorService.setTunnelListener(Main.this);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            injectorService = null;
        }
    };

    /**
     * Connection to OpenVPNService through its AIDL stub. It gives the activity stopVPN, which
     * disconnect and the restart branches of updateState use.
     */
    public ServiceConnection vpnServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service);

        }

        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    /**
     * Filled only when requestReviewFlow completes successfully; it stays null otherwise.
     */
    public ReviewInfo reviewInfo;

    public ReviewManager reviewManager;

    public AdView adView;

    // Load Json content of settings file, or the built-in default

    public JSONObject loadSettingsJson() {
        // The settings file sits in the app's private files directory. When it is absent, a
        // built-in encoded string is used instead, and both paths pass the text through
        // StringCodec.decode before JSON parsing.
        File settings = new File(getFilesDir(),
                StringTable.decode(-22432123007455L));

        // Any failure is swallowed and yields null: an unreadable file, a decode error or invalid
        // JSON. Every getter below dereferences the result inside its own try, so a broken
        // settings file makes them all return null too.
        try {
            if (!settings.exists()) {
                String data = StringTable.decode(-22479367647711L);
                return new JSONObject(
                        StringCodec.decode(data));
            } else {

                // readStream closes this stream through its try-with-resources, so there is no
                // separate close here.
                FileInputStream fis = new FileInputStream(settings);
                String data = readStream(fis);
                return new JSONObject(StringCodec.decode(data));
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Unlike the settings file, the tweaks file is stored and parsed as plain JSON with no
     * StringCodec step. Until the user first saves a tweak, the bundled raw resource is the
     * content, so the first save writes that resource's arrays plus the new entry.
     */
    public JSONObject loadCustomPayloads() {
        File tweaks = new File(getFilesDir(),
                StringTable.decode(-44838967390687L));

        // Returns null on a read or parse error. The tweak save handlers call getJSONArray on the
        // result, so a null result becomes a NullPointerException that their catch blocks show as
        // a toast.
        try {

            if (tweaks.exists()) {
                FileInputStream fis = new FileInputStream(tweaks);
                String data = readStream(fis);
                return new JSONObject(data);
            } else {
                InputStream tweaksInp = this.getResources()
                        .openRawResource(R.raw.custom_payloads);
                String data = readStream(tweaksInp);
                return new JSONObject(data);
            }

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Payload array from the settings JSON. It is null when the settings cannot be loaded or the
     * key is missing, because both the NullPointerException and the JSONException are caught here.
     */
    public JSONArray getSettingsPayloads() {

        try {
            JSONObject loadJsonResource = loadSettingsJson();
            return loadJsonResource.getJSONArray(StringTable
                    .decode(-44748773077471L));
        } catch (Exception e) {

        }
        return null;
    }

    // Sorts in descending order of the compared sort value
    public final Comparator<JSONObject> createPayloadComparator() {
        // Returns a new comparator on each call. reloadPayloads and reloadCustomNetworks pass it
        // to Collections.sort for their merged lists.
        return new Comparator<JSONObject>() {

            @Override
            public int compare(JSONObject payload, JSONObject other) {
                try {
                    // The arguments are swapped on purpose so the result is reversed. For example,
                    // if payload holds 1 and other holds 5, Integer.compare(5, 1) is positive, so
                    // payload sorts after other and 5 comes first.
                    return Integer.compare(other.getInt(StringTable
                            .decode(-7008895447519L)), payload
                            .getInt(StringTable.decode(-7047550153183L)));
                } catch (JSONException e) {

                }
                // A missing or non-integer sort value makes the pair compare as equal.
                // Collections.sort is stable, so such entries keep their input order relative to
                // each other.
                return 0;
            }
        };
    }

    /**
     * First array of the tweaks JSON; null on any load or key failure.
     */
    public JSONArray getCustomPayloads() {
        try {
            JSONObject loadJsonResource = loadCustomPayloads();
            return loadJsonResource.getJSONArray(StringTable
                    .decode(-44920571769311L));
        } catch (Exception e) {

        }
        return null;
    }

    // Load Json array of servers
    public JSONArray getSettingsServers() {

        // Re-reads and decodes the whole settings file on every call. findServerIndex and
        // startSelectedVpn call it several times per connect, and each call reads the file again.
        try {
            JSONObject loadJsonResource = loadSettingsJson();

            return loadJsonResource.getJSONArray(StringTable
                    .decode(-44714413339103L));
        } catch (Exception e) {

        }
        return null;
    }

    // Load Json array of networks

    public JSONArray getSettingsNetworks() {

        // Network array from the settings JSON. reloadPayloads appends it after the payload array
        // before sorting, so networks and payloads share one list.
        try {
            JSONObject loadJsonResource = loadSettingsJson();

            return loadJsonResource.getJSONArray(StringTable
                    .decode(-44787427783135L));
        } catch (Exception e) {

        }
        return null;

    }

    /**
     * Second array of the tweaks JSON. reloadCustomNetworks merges it with getCustomPayloads into
     * the one list that the custom network spinner shows.
     */
    public JSONArray getCustomNetworks() {

        try {
            JSONObject loadJsonResource = loadCustomPayloads();

            return loadJsonResource.getJSONArray(StringTable
                    .decode(-44959226474975L));
        } catch (Exception e) {

        }
        return null;

    }

    public final ProfileStore getProfileStoreInstance() {
        return ProfileStore.getInstance(this);
    }

    /**
     * Falls back to a fixed string when the settings cannot be read or lack a version field. The
     * result is shown after a label on start, on resume, after a settings import and after a newer
     * download.
     */
    public String getVersionString() {
        try {
            JSONObject json = loadSettingsJson();
            return json.getString(StringTable.decode(-46642853655007L));
        } catch (Exception e) {
        }
        return StringTable.decode(-46677213393375L);
    }

    /**
     * Keeps only the servers whose group field equals the argument. The list object stays the
     * same, so serverAdapter does not need to be rebound.
     */
    public void reloadServers(String group) {
        try {
            // Clearing first means a failed load leaves the server spinner empty rather than
            // showing names from the previous group.
            if (!serverNames.isEmpty()) {
                serverNames.clear();
            }
            JSONArray jsonArray = getSettingsServers();

            // When getSettingsServers returns null, jsonArray.length() throws. The catch below
            // then leaves serverNames empty with no message.
            for (int i = 0; i < jsonArray.length(); ++i) {

                // get returns an Object, so a group stored as a JSON number never equals the group
                // String and such servers are never listed.
                if (group.equals(jsonArray.getJSONObject(i).get(
                        StringTable.decode(-22371993465311L)))) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    serverNames.add(jsonObj.getString(StringTable
                            .decode(-22410648170975L)));
                    // Runs once per matching server, so the adapter is notified repeatedly while
                    // the list grows. With no match at all it is never notified of the clear
                    // above.
                    serverAdapter.notifyDataSetChanged();

                }

            }
        } catch (Exception ex) {

        }
    }

    // Picks a random server of the group and returns its index in the server list
    public int findServerIndex(String group) {
        // reloadServers runs first so that serverNames holds only this group's names. The random
        // index is drawn over that group alone.
        reloadServers(group);
        JSONArray jsonArray = getSettingsServers();
        Random random = new Random();
        // Random.nextInt needs a positive bound, so a group with no servers throws
        // IllegalArgumentException here. startSelectedVpn catches it and shows its message as a
        // toast, and the connect stops before anything is started.
        int randomIndex = random.nextInt(serverNames.size());
        // Maps the picked name back to its position in the full server array by scanning every
        // server. The first server whose compared field equals the name wins, so a name used in
        // two groups resolves to its earlier occurrence.
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                // If the compared field holds the server name, then for servers x in group A, y in
                // group B and z in group A, group A gives serverNames [x, z]. A random index of 1
                // picks z, and this loop returns 2.
                if (getSettingsServers().getJSONObject(i).getString(StringTable.decode(-22350518628831L)).equals(serverNames.get(randomIndex))) {
                    return i;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // When no entry matches, index 0 is returned, which selects the first server of the whole
        // array whatever its group.
        return 0;

    }

    /**
     * Hashes the string's platform-default-charset bytes with a MessageDigest algorithm chosen by
     * name, and writes every digest byte as hex. Returns null when the platform lacks that
     * algorithm.
     */
    public static final String hexDigest(String string) {
        StringBuffer stringBuffer = new StringBuffer();
        byte[] byArray = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(
                    StringTable.decode(-46977861104095L));

            messageDigest.update(string.getBytes());

            byArray = messageDigest.digest();

            int n2 = byArray.length;
            int n3 = 0;
            while (n3 < n2) {
                // Masking with 0xFF turns a signed byte such as -1 into 255, so toHexString gives
                // two digits instead of the eight a negative int would give.
                int nn = byArray[n3] & 0xFF;
                String nb = Integer.toHexString(nn);

                // Single-character hex values are prefixed with a fixed string until they are at
                // least two characters long, so every byte adds at least two characters.
                while (nb.length() < 2) {

                    nb = new StringBuffer().append(StringTable
                            .decode(-46995040973279L)).append(nb).toString();
                }
                stringBuffer.append(nb);
                ++n3;
            }

        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            // deviceId calls toUpperCase on the result directly, so this null would surface there
            // as a NullPointerException.
            return null;

        }
        return stringBuffer.toString();
    }

    public void setupNotifButton() {
        // The notification menu view gets a click listener whose body is empty, so taps on it have
        // no visible effect.
        final ImageView contextual_popup_menu_button = findViewById(R.id.menu_notif);

        contextual_popup_menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    // Setup spinners and other details

    public final void setupSpinners() {

        // Rebuilds the server, payload and custom-network views from scratch with new lists and
        // adapters. It can be called again after the settings change, which onActivityResult,
        // fetchRemoteConfig and the settings import all do.
        ArrayList<ServerItem> serverList = new ArrayList<ServerItem>();

        new ServerLoader(Main.this, serverList);

        serverSpinner = findViewById(R.id.server_spin);

        serverNames = new ArrayList<String>();
        serverAdapter = new ServerAdapter(this, serverNames);
        serverSpinner.setAdapter(serverAdapter);

        // The server list first shows a fixed group. Once a payload is selected, the payload
        // spinner's listener switches the server list to that payload's group.
        String group = StringTable.decode(-16457823498719L);
        reloadServers(group);

        payloadSpinner = findViewById(R.id.payload_spin);
        payloads = new ArrayList<>();

        payloadAdapter = new PayloadAdapter(this, payloads);
        payloadSpinner.setAdapter(payloadAdapter);

        // Payload list setup
        payloadListView = findViewById(R.id.server_list);
        payloadListAdapter = new PayloadListAdapter(this, payloads);
        payloadListView.setAdapter(payloadListAdapter);

        // Must run after both payload adapters exist, because reloadPayloads notifies each of them
        // when it finishes.
        reloadPayloads();

        // setupNetworkSpinner replaces customNetworks and its adapter, so the custom network
        // spinner also starts fresh on each rebuild.
        setupNetworkSpinner();

        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {

                // Stores the server position with commit so it survives restarts. The stored value
                // is what the end of this method restores.
                prefsEditor.putInt(StringTable.decode(-14413419065823L), position)
                        .commit();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        payloadSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {

                // Selecting a payload stores its position and reloads the server names for that
                // payload's group. The server spinner therefore follows the chosen payload.
                prefsEditor.putInt(StringTable.decode(-14482138542559L), position)
                        .commit();
                try {
                    reloadServers(payloads.get(position).getString(
                            StringTable.decode(-14555152986591L)));
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // A saved index is restored only while it is below the adapter count, which keeps a
        // shrunken list from being selected past its end. For example, a saved 4 with 3 servers
        // leaves the spinner on position 0.
        if (prefs.getInt(StringTable.decode(-16487888269791L), 0) < serverSpinner.getAdapter().getCount()) {
            serverSpinner.setSelection(prefs.getInt(StringTable.decode(-16556607746527L), 0));
        }

        // The server selection is restored before this one. When the payload listener fires
        // afterwards it reloads serverNames for the payload's group, so the restored server index
        // then points into that group's list.
        if (prefs.getInt(StringTable.decode(-16625327223263L), 0) < payloadSpinner.getAdapter().getCount()) {
            payloadSpinner.setSelection(prefs.getInt(StringTable.decode(-16698341667295L), 0));
        }

    }

    /**
     * Row adapter over the shared payloads list. Each row shows the payload's name and one button,
     * and the button's look and action depend on the activity's status text and the stored
     * selected position.
     */
    public class PayloadListAdapter extends ArrayAdapter<JSONObject> {
        public ArrayList<JSONObject> items;

        public PayloadListAdapter(Context context,
                                  ArrayList<JSONObject> items) {
            super(context, R.layout.vpn_list_item, items);
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so no listener or
            // background carries over from a recycled row.
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.payloadlistitem, parent, false);

            TextView name = convertView
                    .findViewById(R.id.vpn_item_title);
            // Starts from a fixed fallback name and switches to the decoded name only when the
            // payload's field is non-empty. A missing field throws JSONException, which is logged,
            // and the fallback is kept.
            String payloadName = StringTable.decode(-14722656711135L);
            try {
                if (!this.getItem(position)
                        .getString(StringTable.decode(-14744131547615L))
                        .isEmpty()) {

                    payloadName = StringCodec.decode(this.getItem(position)
                            .getString(StringTable.decode(-14765606384095L)));
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
            name.setText(payloadName);

            // The status TextView belongs to the activity, not to the row. Its text, written by
            // updateState, is the only thing the row reads to decide whether to act as connect or
            // disconnect.
            final TextView statusView = Main.this.findViewById(R.id.status);
            final Button connectBtn = convertView
                    .findViewById(R.id.connect);

            connectBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // When the status contains one fixed marker, the button acts as connect for
                    // this row's payload. Otherwise it acts as disconnect, the same way the main
                    // disconnect button does.
                    if (statusView
                            .getText()
                            .toString()
                            .contains(
                                    StringTable
                                            .decode(-14606692594143L))) {

                        // The spinner is moved first because startSelectedVpn reads
                        // payloadSpinner.getSelectedItem. setSelection updates the selected
                        // position immediately, even though the spinner's listener runs later.
                        payloadSpinner.setSelection(position);
                        prefs.edit().putInt(StringTable.decode(-14662527168991L),
                                position).commit();
                        prefs.getBoolean(StringTable.decode(-14684002005471L),
                                false);

                        // Same sequence as the main connect button: build the config and start the
                        // injector, lock the controls, request the expiry date and mark the VPN as
                        // started.
                        startSelectedVpn();
                        onVpnPrepared();
                        disableControls();
                        refreshExpiry();
                        vpnStarted = true;

                    } else {

                        // Disconnect stops InjectorService first and then asks OpenVPNService to
                        // stop. A RemoteException from the remote call is ignored, so the controls
                        // are re-enabled in any case.
                        stopVpnService();
                        if (vpnService != null) {
                            try {
                                vpnService.stopVPN(true);
                            } catch (RemoteException e) {

                            }
                        }
                        vpnStarted = false;
                        enableControls();
                    }
                }

            });

            // The row at the stored selected position gets the button_2 background and a fixed
            // label, unless the status contains a marker.
            String selectedRowKey = StringTable.decode(-14787081220575L);
            if (position == prefs.getInt(selectedRowKey, 0)) {
                if (!statusView
                        .getText()
                        .toString()
                        .contains(
                                StringTable.decode(-14808556057055L))) {

                    connectBtn
                            .setBackgroundResource(R.drawable.button_2);

                    connectBtn.setText(StringTable.decode(-14864390631903L));

                }
            }

            // Every other row gets the button_1 background and a fixed label when the status
            // contains a marker; otherwise it keeps the look inflated from the layout.
            selectedRowKey = StringTable.decode(-14911635272159L);
            if (position != prefs.getInt(selectedRowKey, 0)) {
                if (statusView
                        .getText()
                        .toString()
                        .contains(
                                StringTable.decode(-14933110108639L))) {

                    connectBtn
                            .setBackgroundResource(R.drawable.button_1);

                    connectBtn.setText(StringTable.decode(-14976059781599L));

                }

            }
            return convertView;
        }
    }

    // Read File Stream to String, then close it

    public String readStream(InputStream in) {

        // Reads text with the platform default charset in chunks of 1024 characters. Any
        // IOException is swallowed and the text read so far is returned, which can be empty.
        StringBuilder sb = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in))) {
            char[] buffer = new char[1024];

            while (true) {
                // BufferedReader.read returns -1 at end of stream. The loop also stops on 0, which
                // can only happen with a zero-length request, so here it means the end.
                int read = reader.read(buffer, 0, 1024);
                if (read <= 0) {
                    break;
                }
                sb.append(buffer, 0, read);
            }
        } catch (Exception e) {

        }
        return sb.toString();
    }

    /**
     * Dispatches on the request code. profileRequestCode stores the returned profile, 231 adds the
     * profile produced by ConfigConverter, and 43 or 392 pass a file to the converter. Any other
     * code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick usually arrives without an intent, and returning here keeps the
        // getStringExtra calls below from failing on null.
        if (data == null) {
            return;
        }

        // After this branch the method goes on to the checks below. Because profileRequestCode is
        // none of 43, 231 or 392, it then returns at the requestCode != 392 check without opening
        // the converter.
        if (requestCode == profileRequestCode) {

            VpnProfile profile = ProfileStore.getProfile(this, data.getStringExtra(StringTable.
                    decode(-17875162706399L)));
            ProfileStore
                    .saveProfile(this, profile);
            setupSpinners();
            refreshProfileCount();
        }

        Uri uri;

        if (requestCode == 43) {

            String path = data.getStringExtra(StringTable.decode(-18004011725279L));
            // Request 43 returns a plain path string, which is turned into a URI with a fixed
            // scheme before it goes to the converter.
            uri = new Uri.Builder().path(path).scheme(StringTable.decode(-18055551332831L)).build();

        } else {
            if (requestCode == 231) {
                String uuid = data.getStringExtra(StringTable.decode(-18077026169311L));
                // 231 is the code that openConfigConverter uses, so this receives the converted
                // profile's UUID. It adds that profile to profileAdapter and rebuilds the
                // spinners.
                profileAdapter.add(ProfileStore.getProfile(this, uuid));
                setupSpinners();
                return;
            }
            if (requestCode != 392) {
                return;
            }
            // Request 392 carries the picked file's URI directly in the intent data.
            uri = data.getData();
        }
        openConfigConverter(uri);

    }

    /**
     * Starts ConfigConverter with a fixed action and the given URI. Its result returns to
     * onActivityResult under request code 231.
     */
    public final void openConfigConverter(Uri data) {
        Intent i = new Intent(this, ConfigConverter.class);
        i.setAction(StringTable.decode(-18274594664927L));
        i.setData(data);
        startActivityForResult(i, 231);
    }


    /**
     * Back never finishes the activity on its own. It always opens the exit dialog, which can
     * disconnect and exit, do nothing, or open settings.
     */
    @Override
    public void onBackPressed() {

        showExitDialog();
    }

    /**
     * Writes fixed defaults for two keys only when they are absent, so values the user already has
     * are never overwritten. onCreate calls it before setupButtons, which builds the spinners that
     * read prefs.
     */
    public final void ensurePreferenceDefaults() {
        if (!prefs.contains(StringTable.decode(-18420623552991L))) {
            prefsEditor.putString(StringTable.decode(-18459278258655L),
                    StringTable.decode(-18497932964319L)).commit();
        }

        if (!prefs.contains(StringTable.decode(-18502227931615L))) {
            prefsEditor.putString(StringTable.decode(-18540882637279L),
                    StringTable.decode(-18579537342943L)).commit();
        }
    }


    // Start of VPN Service Methods

    public final void bindInjectorService() {

        // BIND_AUTO_CREATE creates InjectorService if it is not running. injectorService stays
        // null until onServiceConnected runs later on the main thread.
        Intent in = new Intent(this, InjectorService.class);
        bindService(in, injectorConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * injectorService is cleared here because onServiceDisconnected is not called for a normal
     * unbind.
     */
    public final void unbindInjectorService() {

        if (injectorConnection != null) {
            unbindService(injectorConnection);
            injectorService = null;
        }

    }

    /**
     * The tunnel is closed through the bound service before the stop. A service still bound with
     * BIND_AUTO_CREATE is not destroyed by stopService alone, so without the closeTunnel call the
     * tunnel could outlive the stop request.
     */
    public final void stopVpnService() {
        InjectorService service = injectorService;
        if (service != null) {
            service.closeTunnel();
        }
        stopService(new Intent(this, InjectorService.class));
    }

    /**
     * Locks every selection control while a connection runs and swaps the connect button for
     * disconnect. The tweak controls are null-checked because they are first assigned in
     * setupCustomTweaks from onResume, while customNetworkSpinner already exists from onCreate.
     */
    public final void disableControls() {
        if (editTweakButton != null) {
            editTweakButton.setEnabled(false);
        }
        if (addTweakButton != null) {
            addTweakButton.setEnabled(false);
        }
        if (deleteTweakButton != null) {
            deleteTweakButton.setEnabled(false);
        }
        if (customTweaksSwitch != null) {
            customTweaksSwitch.setEnabled(false);
        }
        customNetworkSpinner.setEnabled(false);
        disconnectButton.setVisibility(View.VISIBLE);
        connectButton.setVisibility(View.GONE);
        serverSpinner.setEnabled(false);
        payloadSpinner.setEnabled(false);

    }

    /**
     * Tweak buttons come back only while the custom tweaks switch is on, which matches the switch
     * listener's rule. The method ends with stopVpnService, so every path that re-enables the
     * controls, including the end states in updateState, also stops InjectorService.
     */
    public final void enableControls() {
        if (customTweaksSwitch != null) {
            if (customTweaksSwitch.isChecked()) {
                if (editTweakButton != null) {
                    editTweakButton.setEnabled(true);
                }
                if (addTweakButton != null) {
                    addTweakButton.setEnabled(true);
                }
                if (deleteTweakButton != null) {
                    deleteTweakButton.setEnabled(true);
                }
            }
            customTweaksSwitch.setEnabled(true);
        }
        customNetworkSpinner.setEnabled(true);
        disconnectButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.VISIBLE);
        serverSpinner.setEnabled(true);
        payloadSpinner.setEnabled(true);
        stopVpnService();

    }

    /**
     * Shows the total bytes received and sent as formatted strings. The views are set directly,
     * outside the runOnUiThread call, so this assumes VpnStatus delivers byte counts on the UI
     * thread.
     */
    @Override
    public void updateByteCount(final long in, final long out, final long diffIn,
                  final long diffOut) {

        Resources res = getResources();
        String.format(
                getString(R.string.statusline_bytecount), OpenVPNService.humanReadableByteCount(
                        in, false, res), OpenVPNService.humanReadableByteCount(
                        diffIn / 2,
                        true, res), OpenVPNService
                        .humanReadableByteCount(out, false, res),
                OpenVPNService
                        .humanReadableByteCount(diffOut / 2, true,
                                res));
        final String downloaded = String.format(
                getString(R.string.statusline_single_bytecount),
                OpenVPNService.humanReadableByteCount(in,
                        false, res));
        final String uploaded = String.format(
                getString(R.string.statusline_single_bytecount),
                OpenVPNService.humanReadableByteCount(out,
                        false, res));
        TextView bytesIn = findViewById(R.id.bytes_in);
        TextView bytesOut = findViewById(R.id.bytes_out);

        bytesIn.setText(downloaded);

        bytesOut.setText(uploaded);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }

        });
    }

    /**
     * Maps each VPN state change onto the status text and the controls, running on the UI thread.
     * Some statuses make it restart the connection through stopVPN(false) and onTunnelReady, one
     * logs the user out, and a set of terminal markers re-enables the controls.
     */
    @Override
    public void updateState(final String state, String logmessage, int resid,
                  StatusInfo vpnStatus, Intent serviceIntent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The text comes from VpnStatus's last clean log message rather than from the
                // state argument, so every check below matches against that message.
                lastStatus = VpnStatus.getLastCleanLogMessage(Main.this);
                final TextView status = findViewById(R.id.status);
                // Rows are redrawn on every state change because their button look depends on the
                // status text. The redraw happens after this runnable returns, so the rows see the
                // text set below.
                if (payloadListAdapter != null) {
                    payloadListAdapter.notifyDataSetChanged();
                }
                // Nothing else is updated until a stored profile with this fixed name exists.
                // buildProfile creates such a profile on the first connect.
                if (getProfileStoreInstance().getProfileByName(StringTable.decode(-5621621010911L)) == null) {
                    return;
                }
                // When VpnStatus reports another profile as the last one connected, a fixed text
                // is shown and the rest is skipped.
                if (!getProfileStoreInstance().getProfileByName(StringTable.decode(-5655980749279L)).getUUIDString()
                        .equals(VpnStatus.getLastConnectedVPNProfile())) {
                    status.setText(StringTable.decode(-6953060872671L));
                    return;
                }
                // Markers are checked in order and the first match wins. Two of them stop OpenVPN
                // with stopVPN(false) and call onTunnelReady, which parses ConfigBuilder's current
                // config into a new profile and launches it.
                if (lastStatus
                        .contains(StringTable.decode(-5690340487647L))) {
                    status.setText(StringTable.decode(-5733290160607L));
                } else if (lastStatus
                        .contains(StringTable.decode(-5776239833567L))) {
                    status.setText(StringTable.decode(-5819189506527L));
                    try {
                        vpnService.stopVPN(false);
                    } catch (RemoteException e) {

                        // The RemoteException is rethrown as a RuntimeException, so a dead remote
                        // service crashes the activity through the CrashHandler installed in
                        // onCreate.
                        throw new RuntimeException(e);
                    }
                    onTunnelReady();
                } else if (lastStatus
                        .contains(StringTable.decode(-5900793885151L))) {
                    status.setText(StringTable.decode(-5943743558111L));

                    try {
                        vpnService.stopVPN(false);
                    } catch (RemoteException e) {

                        throw new RuntimeException(e);
                    }

                    onTunnelReady();
                } else if (!lastStatus
                        .contains(StringTable.decode(-6064002642399L))) {
                    // Statuses that match none of the markers are shown as the raw log message.
                    status.setText(lastStatus);

                } else {
                    status.setText(StringTable.decode(-6098362380767L));
                    // For this marker the tunnel is restarted only when InjectorService reports
                    // running and isNetworkAvailable finds neither Wi-Fi nor mobile data.
                    if (lastStatus.contains(StringTable.decode(-6197146628575L)) && InjectorService.isRunning) {
                        if (!isNetworkAvailable()) {

                            try {
                                vpnService.stopVPN(false);
                            } catch (RemoteException e) {

                                throw new RuntimeException(e);
                            }

                            onTunnelReady();

                        }
                    }

                }

                // When the connected state resource arrives, the settings are fetched quietly, the
                // expiry date is requested and a short toast is shown.
                if (resid == R.string.state_connected) {
                    fetchRemoteConfig(true);
                    refreshExpiry();

                    Toast.makeText(Main.this, StringTable
                            .decode(-6265866105311L), Toast
                            .LENGTH_SHORT).show();
                }
                // This marker disconnects through the disconnect button's handler, stores false
                // under a fixed key and opens LoginActivity. This activity stays in the back
                // stack.
                if (lastStatus.contains(StringTable.decode(-6313110745567L))) {

                    Toast.makeText(Main.this, StringTable
                            .decode(-6429074862559L), Toast.LENGTH_SHORT)
                            .show();
                    disconnectButton.callOnClick();
                    prefs.edit().putBoolean(StringTable.decode(-6545038979551L), false).apply();
                    startActivity(new Intent(Main.this, LoginActivity.class));
                }
                // callOnClick runs onClick synchronously, so this disconnect path also re-enables
                // the controls and stops InjectorService before the checks below run.
                if (lastStatus.contains(StringTable.decode(-6579398717919L))) {

                    stateHandled = true;
                    disconnectButton.callOnClick();

                }
                // Unless one of three markers is present, the controls stay locked and the method
                // returns. For example, a status containing none of them keeps the connect button
                // hidden; with any of them the controls are re-enabled and a fixed text replaces
                // whatever status was set above.
                if (!lastStatus.contains(StringTable.decode(-6661003096543L)) && !lastStatus.contains(StringTable.decode(-6708247736799L))
                        && !lastStatus.contains(StringTable.decode(-6789852115423L))) {
                    disableControls();
                    return;
                }
                stateHandled = true;
                enableControls();
                status.setText(StringTable.decode(-6897226297823L));
            }
        });
    }

    /**
     * Empty implementation; updateState instead reads the connected profile from
     * VpnStatus.getLastConnectedVPNProfile.
     */
    @Override
    public void setConnectedVPN(String uuid) {

    }

    /**
     * Tunnel-listener callback, also called directly from updateState to restart. It turns
     * ConfigBuilder's current config text into a stored profile and launches it, and does nothing
     * when parsing fails.
     */
    @Override
    public void onTunnelReady() {
        // getBytes uses the platform default charset, which is the same charset the
        // InputStreamReader in buildProfile uses to read the bytes back.
        VpnProfile selectedProfile = buildProfile(ConfigBuilder.getInstance(Main.this).getConfig().getBytes());
        if (selectedProfile != null) {
            launchVpn(selectedProfile);
        }

    }

    /**
     * Starts LaunchVPN with the profile's UUID, a fixed action and the stored user name and
     * password as extras. Each credential falls back to a fixed default when nothing is stored.
     */
    public final void launchVpn(VpnProfile selectedProfile) {
        String userName = prefs.getString(StringTable.decode(-15487160889823L),
                StringTable.decode(-15534405530079L));
        String password = prefs.getString(StringTable.decode(-15538700497375L),
                StringTable.decode(-15585945137631L));
        Intent intent = new Intent(this, LaunchVPN.class);
        intent.putExtra(StringTable.decode(-15590240104927L), selectedProfile.getUUID()
                .toString());

        intent.setAction(StringTable.decode(-15753448862175L));
        intent.putExtra(StringTable.decode(-15869412979167L), userName);
        intent.putExtra(StringTable.decode(-15908067684831L), password);
        startActivity(intent);
    }

    /**
     * Counts only Wi-Fi and mobile as available. No active network, or an active network of any
     * other type, returns false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService
                (StringTable.decode(-15293887361503L));
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merges the settings' payload and network arrays into the shared list, sorts it by descending
     * sort value and notifies both views. A failure at either array is swallowed after a partial
     * refill, and the adapters are then not notified.
     */
    public void reloadPayloads() {
        try {

            if (payloads.size() > 0) {
                payloads.clear();
            }
            JSONArray jsonArray = getSettingsPayloads();
            for (int i = 0; i < jsonArray.length(); ++i) {

                payloads.add(jsonArray.getJSONObject(i));

            }

            JSONArray customJsonArray = getSettingsNetworks();
            for (int i = 0; i < customJsonArray.length(); ++i) {
                payloads.add(customJsonArray.getJSONObject(i));

            }
            // Sorting after the merge interleaves the two arrays. For example, values 3 and 1 from
            // the payloads and 2 from the networks end up in the order 3, 2, 1.
            Collections.sort(payloads, createPayloadComparator());
            payloadAdapter.notifyDataSetChanged();
            payloadListAdapter.notifyDataSetChanged();

        } catch (Exception e) {

        }
    }

    /**
     * Same merge and sort as reloadPayloads, but over the two arrays of the tweaks file. A failure
     * here shows the exception's message instead of staying silent.
     */
    public void reloadCustomNetworks() {
        try {

            if (customNetworks.size() > 0) {
                customNetworks.clear();
            }
            JSONArray jsonArray = getCustomPayloads();
            for (int i = 0; i < jsonArray.length(); ++i) {

                customNetworks.add(jsonArray.getJSONObject(i));

            }
            JSONArray customJsonArray = getCustomNetworks();
            for (int i = 0; i < customJsonArray.length(); ++i) {

                customNetworks.add(customJsonArray.getJSONObject(i));

            }
            Collections.sort(customNetworks, createPayloadComparator());
            customNetworkAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }

    /**
     * Called from every onResume with a stored flag. It finds the tweak controls, attaches their
     * listeners and restores the switch from prefs; when the flag is false it forces the switch
     * off and hides the whole extended block.
     */
    public void setupCustomTweaks(boolean isExtendedVisible) {
        LinearLayout extendedOptions = findViewById(R.id.custom_network_layout);

        if (isExtendedVisible) {

            extendedOptions.setVisibility(View.VISIBLE);

        }
        customTweaksSwitch = findViewById(R.id.n_customtweaks);
        addTweakButton = findViewById(R.id.custom_add_tweaks);
        editTweakButton = findViewById(R.id.custom_edit_tweaks);
        deleteTweakButton = findViewById(R.id.custom_delete_tweaks);
        addTweakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tweak button checks the switch itself, so a tap while tweaks are off only
                // shows a toast, even though the button is tappable.
                if (customTweaksSwitch.isChecked()) {
                    openAddTweakDialogView();
                } else {
                    showToast(StringTable.decode(-10363264905695L));
                }
            }
        });

        editTweakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    if (customTweaksSwitch.isChecked()) {
                        openEditTweakDialogView();
                    } else {
                        showToast(StringTable.decode(-10539358564831L));
                    }
                } catch (JSONException e) {
                    showToast(e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        deleteTweakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (customTweaksSwitch.isChecked()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            Main.this);
                    alertDialog
                            .setMessage(StringTable.decode(-10715452223967L));
                    alertDialog
                            .setPositiveButton(
                                    StringTable.decode(-10925905621471L),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            try {
                                                // Deletion runs only after the user confirms. The
                                                // negative button's listener is null, which just
                                                // dismisses the dialog.
                                                deleteCustomPayload();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                    alertDialog.setNegativeButton(
                            StringTable
                                    .decode(-10943085490655L),
                            null);
                    alertDialog.show();

                } else {
                    showToast(StringTable.decode(-10955970392543L));
                }
            }
        });
        // Toggling the switch stores the choice and swaps the visible spinner: custom networks
        // when on, built-in payloads when off. The three tweak buttons are enabled to match the
        // switch.
        customTweaksSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferences.Editor editor = prefs.edit();
                if (isChecked) {
                    editor.putBoolean(StringTable
                            .decode(-11132064051679L), true).apply();

                    customNetworkSpinner.setVisibility(View.VISIBLE);
                    payloadSpinner.setVisibility(View.GONE);
                } else {
                    editor.putBoolean(StringTable
                            .decode(-11170718757343L), false).apply();
                    payloadSpinner.setVisibility(View.VISIBLE);
                    customNetworkSpinner.setVisibility(View.GONE);
                }
                if (editTweakButton != null) {
                    editTweakButton.setEnabled(isChecked);
                }
                if (addTweakButton != null) {
                    addTweakButton.setEnabled(isChecked);
                }
                if (deleteTweakButton != null) {
                    deleteTweakButton.setEnabled(isChecked);
                }

            }

        });
        // setChecked fires the listener above only when the value changes. A restored true
        // therefore shows the custom spinner, while a restored false keeps the layout's default
        // visibility.
        boolean customTweaks = prefs.getBoolean(StringTable
                .decode(-49576316318175L), false);

        customTweaksSwitch.setChecked(customTweaks);

        // Forcing the switch off fires the listener when it was on, so the off state is also
        // written to prefs and the payload spinner is shown again.
        if (!isExtendedVisible) {
            customTweaksSwitch.setChecked(false);
            extendedOptions.setVisibility(View.GONE);
        }

    }

    /**
     * Creates a new customNetworks list and adapter, loads both tweak arrays and restores the
     * stored position. An out-of-range position falls back to the first entry; for example, a
     * stored 5 with 3 entries selects 0.
     */
    public void setupNetworkSpinner() {
        customNetworks = new ArrayList<>();
        customNetworkSpinner = findViewById(R.id.custom_networks);

        customNetworkAdapter = new CustomNetworkAdapter(this, customNetworks);
        customNetworkSpinner.setAdapter(customNetworkAdapter);
        reloadCustomNetworks();

        customNetworkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {

                prefs.edit().putInt(StringTable
                        .decode(-13803533709791L), position).apply();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        int customNetworkPosition = prefs.getInt(StringTable
                .decode(-50091712393695L), 0);

        if (customNetworkPosition < customNetworks.size()) {
            customNetworkSpinner.setSelection(customNetworkPosition);
        } else {
            customNetworkSpinner.setSelection(0);
        }

    }

    /**
     * Builds the add-tweak dialog. A mode spinner with five positions shows or hides the SNI,
     * file-pick, payload and proxy fields, and save appends a new JSON entry to one array of the
     * tweaks file, then reloads the spinner and selects the entry by name.
     */
    public final void openAddTweakDialogView() {
        View v = getLayoutInflater().inflate(R.layout.custom_tweak_dialog, null);

        final EditText tweakName = v.findViewById(R.id.custom_tweak_name);
        final Spinner tweakMode = v.findViewById(R.id.custom_tweak_mode);
        // The payload edit box is kept in a field so the mode listener and the file chooser
        // callback can reach it. Opening another dialog replaces the field, so those callbacks
        // then write to the newer dialog's box.
        this.customTweakEdit = v.findViewById(R.id.custom_tweak_edit);
        final LinearLayout proxy_layout = v.findViewById(R.id.custom_tweak_proxy_layout);
        final EditText sni = v.findViewById(R.id.custom_tweak_sni);
        final EditText info = v.findViewById(R.id.custom_tweak_info);
        final EditText f_header = v.findViewById(R.id.custom_tweak_frontq);
        final EditText b_header = v.findViewById(R.id.custom_tweak_backq);
        final EditText p_url = v.findViewById(R.id.custom_tweak_proxy);
        final EditText p_port = v.findViewById(R.id.custom_tweak_proxy_port);
        final Switch defaultProxy = v.findViewById(R.id.custom_tweak_default_proxy);
        final ImageView iv_tweak_generate = v.findViewById(R.id.custom_tweak_generate);
        // The switch is turned on before its listener is attached, so the branch below always
        // takes the default-proxy path. It fills fixed proxy values and disables the URL field.
        defaultProxy.setChecked(true);
        if (defaultProxy.isChecked()) {
            p_url.setText(StringTable.decode(-49614971023839L));
            p_url.setEnabled(false);
            p_port.setText(StringTable.decode(-49657920696799L));
        } else {
            p_url.setEnabled(true);
            p_url.setText(StringTable.decode(-49679395533279L));
            p_port.setText(StringTable.decode(-49683690500575L));
        }
        sni.setVisibility(View.GONE);
        iv_tweak_generate.setVisibility(View.GONE);
        this.customTweakEdit.setVisibility(View.GONE);
        String[] spinnerTypes = {StringTable.decode(-49687985467871L), StringTable.
                decode(-49765294879199L), StringTable.decode(-49829719388639L),
                StringTable.decode(-49876964028895L), StringTable.decode(-49945683505631L)};
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, spinnerTypes);
        tweakMode.setAdapter(modeAdapter);
        tweakMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    sni.setVisibility(View.GONE);
                    iv_tweak_generate.setVisibility(View.GONE);
                    customTweakEdit.setVisibility(View.GONE);
                    proxy_layout.setVisibility(View.GONE);
                }
                if (position == 1) {
                    sni.setVisibility(View.VISIBLE);
                    iv_tweak_generate.setVisibility(View.GONE);
                    customTweakEdit.setVisibility(View.GONE);
                    proxy_layout.setVisibility(View.GONE);
                }
                if (position == 2) {
                    sni.setVisibility(View.GONE);
                    iv_tweak_generate.setVisibility(View.VISIBLE);
                    customTweakEdit.setVisibility(View.VISIBLE);
                    proxy_layout.setVisibility(View.VISIBLE);
                }

                if (position == 3) {

                    sni.setVisibility(View.VISIBLE);
                    iv_tweak_generate.setVisibility(View.VISIBLE);
                    customTweakEdit.setVisibility(View.VISIBLE);
                    proxy_layout.setVisibility(View.VISIBLE);

                }
                if (position == 4) {

                    sni.setVisibility(View.VISIBLE);
                    iv_tweak_generate.setVisibility(View.VISIBLE);
                    customTweakEdit.setVisibility(View.VISIBLE);
                    proxy_layout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The visibility set before the adapter was attached already matches position 0, so the
        // dialog opens in that state without an animated selection.
        tweakMode.setSelection(0, false);
        defaultProxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // Switching back to the default proxy refills the fixed URL and port and locks the URL
            // field. Turning it off unlocks the field and puts other fixed texts into both fields.
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                try {
                    if (isChecked) {
                        p_url.setText(StringTable
                                .decode(-11209373463007L));
                        p_url.setEnabled(false);
                        p_port.setText(StringTable
                                .decode(-11252323135967L));
                    } else {
                        p_url.setEnabled(true);
                        p_url.setText(StringTable
                                .decode(-11273797972447L));
                        p_port.setText(StringTable
                                .decode(-11278092939743L));
                    }

                } catch (Exception e) {
                    showToast(e.getMessage());

                }
            }

        });
        Button save = v.findViewById(R.id.custok_tweak_save);

        final AlertDialog tweakDialog = new AlertDialog.Builder(this).create();

        tweakDialog.setTitle(StringTable.decode(-50048762720735L));
        tweakDialog.setView(v);

        // The chooser's result replaces the payload box text; cancelling leaves it unchanged.
        iv_tweak_generate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileChooser fileChooser = new FileChooser(Main.this);
                fileChooser.setCallback(new FileChooser.Callback() {

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onResult(String result) {
                        customTweakEdit.setText(result);

                    }
                });
                fileChooser.show();

            }
        });

        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Save checks in steps. An empty name only shows a toast. Positions 0 and 2 need
                // the payload, proxy URL and port all filled, except that position 0 is saved
                // anyway when one of them is empty, and positions 1, 3 and 4 need an SNI host.
                String name = tweakName.getText().toString();

                if (!name.isEmpty()) {
                    int position = tweakMode.getSelectedItemPosition();
                    if (position == 0 | position == 2) {
                        String header = customTweakEdit.getText().toString();
                        String purl = p_url.getText().toString();
                        String pport = p_port.getText().toString();

                        if (!header.isEmpty() && !purl.isEmpty() && !pport.isEmpty()) {

                            final JSONObject json = new JSONObject();
                            JSONObject p_json = new JSONObject();
                            try {
                                json.put(StringTable
                                        .decode(-12188626006495L), name);
                                json.put(StringTable
                                        .decode(-12210100842975L), header);
                                json.put(StringTable
                                                .decode(-12244460581343L),
                                        info.getText().toString());
                                // For these two positions the stored mode equals the position: 0
                                // stores 0 and 2 stores 2. openEditTweakDialogView maps them back
                                // to the same positions.
                                if (position == 0) {

                                    json.put(StringTable
                                            .decode(-12265935417823L), 0);

                                } else {
                                    json.put(StringTable
                                            .decode(-12313180058079L), 2);
                                }
                                String frontQuery = f_header.getText()
                                        .toString();
                                String backQuery = b_header.getText().toString();
                                // The front and back query keys are written only when non-empty.
                                // The edit dialog fills those fields only when the keys are
                                // present, so empty values round-trip as absent.
                                if (!frontQuery.isEmpty()) {
                                    json.put(StringTable
                                            .decode(-12360424698335L), frontQuery);
                                }
                                if (!backQuery.isEmpty()) {
                                    json.put(StringTable
                                            .decode(-12407669338591L), backQuery);
                                }

                                // The proxy URL and port go into a nested object. The edit dialog
                                // reads that object back and sets the default-proxy switch from
                                // the URL.
                                p_json.put(StringTable
                                        .decode(-12450619011551L), purl);
                                p_json.put(StringTable
                                        .decode(-12476388815327L), pport);

                                json.put(StringTable
                                        .decode(-12497863651807L), p_json);

                                // The file is re-read just before writing, so the new entry is
                                // appended to what is on disk now rather than to the in-memory
                                // spinner list.
                                JSONObject networks = loadCustomPayloads();
                                final JSONArray network = networks
                                        .getJSONArray(StringTable
                                                .decode(-12557993193951L));
                                network.put(json);
                                File dest = new File(getFilesDir(),
                                        StringTable
                                                .decode(-12596647899615L));
                                // The whole JSON is rewritten with two-space indentation. If
                                // writing fails, the catch shows the error and the dialog stays
                                // open, since dismiss comes after the write.
                                OutputStream out = new FileOutputStream(dest);
                                out.write(networks.toString(2).getBytes());
                                out.flush();
                                out.close();
                                showToast(StringTable
                                        .decode(-12678252278239L));
                                tweakDialog.dismiss();
                                reloadCustomNetworks();
                                // Selects the new tweak by name after the reload. With duplicate
                                // names the last match wins, because the loop keeps overwriting
                                // the selection.
                                for (int i = 0; i < customNetworks.size(); i++) {
                                    if (name.equals(customNetworks.get(i)
                                            .getString(StringTable
                                                    .decode(-12789921427935L)))) {

                                        customNetworkSpinner.setSelection(i);
                                    }
                                }
                            } catch (Exception e) {
                                showToast(StringTable
                                        .decode(-12811396264415L)
                                        + e.getMessage());

                            }
                        } else {
                            // Position 0 with an empty payload, URL or port still saves, storing
                            // whatever was typed, including empty strings.
                            if (position == 0) {

                                final JSONObject json = new JSONObject();
                                JSONObject p_json = new JSONObject();
                                try {
                                    json.put(StringTable
                                            .decode(-11368287252959L), name);
                                    json.put(StringTable
                                            .decode(-11389762089439L), header);
                                    json.put(StringTable
                                                    .decode(-11424121827807L),
                                            info.getText().toString());
                                    // Only position 0 reaches this block, so mode 0 is what gets
                                    // stored.
                                    if (position == 0) {

                                        json.put(StringTable
                                                .decode(-11445596664287L), 0);

                                    } else {
                                        json.put(StringTable
                                                .decode(-11492841304543L), 2);
                                    }
                                    String frontQuery = f_header.getText()
                                            .toString();
                                    String backQuery = b_header.getText().toString();
                                    if (!frontQuery.isEmpty()) {
                                        json.put(StringTable
                                                .decode(-11540085944799L), frontQuery);
                                    }
                                    if (!backQuery.isEmpty()) {
                                        json.put(StringTable
                                                .decode(-11587330585055L), backQuery);
                                    }

                                    p_json.put(StringTable
                                            .decode(-11630280258015L), purl);
                                    p_json.put(StringTable
                                            .decode(-11656050061791L), pport);

                                    json.put(StringTable
                                            .decode(-11677524898271L), p_json);

                                    JSONObject networks = loadCustomPayloads();
                                    final JSONArray network = networks
                                            .getJSONArray(StringTable
                                                    .decode(-11737654440415L));
                                    network.put(json);
                                    File dest = new File(getFilesDir(),
                                            StringTable
                                                    .decode(-11776309146079L));
                                    OutputStream out = new FileOutputStream(dest);
                                    out.write(networks.toString(2).getBytes());
                                    out.flush();
                                    out.close();
                                    showToast(StringTable
                                            .decode(-11857913524703L));
                                    tweakDialog.dismiss();
                                    reloadCustomNetworks();
                                    for (int i = 0; i < customNetworks.size(); i++) {
                                        if (name.equals(customNetworks.get(i)
                                                .getString(StringTable
                                                        .decode(-11969582674399L)))) {

                                            customNetworkSpinner.setSelection(i);
                                        }
                                    }
                                } catch (Exception e) {
                                    showToast(StringTable
                                            .decode(-11991057510879L)
                                            + e.getMessage());

                                }
                            } else {
                                // Position 2 with an empty payload, proxy URL or port is rejected
                                // with a toast and nothing is written.
                                showToast(StringTable
                                        .decode(-12068366922207L));
                            }

                        }
                    } else {

                        // Positions 1, 3 and 4 store the SNI host and the payload text. The name
                        // check repeats the outer one, so an empty SNI host is the only new reason
                        // to reject here.
                        String sniHost = sni.getText().toString();
                        String header = customTweakEdit.getText()
                                .toString();
                        if (!name.isEmpty() && !sniHost.isEmpty()) {

                            JSONObject json;
                            try {
                                json = new JSONObject();
                                json.put(StringTable
                                        .decode(-13008964760031L), name);
                                json.put(StringTable
                                        .decode(-13030439596511L), sniHost);
                                json.put(StringTable
                                                .decode(-13064799334879L),
                                        info.getText().toString());

                                json.put(StringTable.decode(-13086274171359L), header);
                                String frontQuery = f_header.getText()
                                        .toString();
                                String backQuery = b_header.getText().toString();

                                if (!frontQuery.isEmpty()) {
                                    json.put(StringTable
                                            .decode(-13120633909727L), frontQuery);
                                }
                                if (!backQuery.isEmpty()) {
                                    json.put(StringTable
                                            .decode(-13167878549983L), backQuery);
                                }
                                // Position to stored mode: 1 stores 3, 3 stores 4 and 4 stores 5.
                                // The edit dialog applies the reverse mapping when it opens.
                                if (position == 1) {
                                    json.put(StringTable
                                            .decode(-13210828222943L), 3);
                                }
                                if (position == 3) {
                                    json.put(StringTable
                                            .decode(-13258072863199L), 4);
                                }

                                if (position == 4) {

                                    json.put(StringTable
                                            .decode(-13305317503455L), 5);
                                }

                                // Proxy fields are stored for position 1 too, even though its
                                // proxy layout is hidden. They then hold the fixed defaults filled
                                // in when the dialog opened.
                                String purl = p_url.getText().toString();
                                String pport = p_port.getText().toString();

                                JSONObject p_json = new JSONObject();
                                p_json.put(StringTable
                                        .decode(-13352562143711L), purl);
                                p_json.put(StringTable
                                        .decode(-13378331947487L), pport);

                                json.put(StringTable
                                        .decode(-13399806783967L), p_json);

                                JSONObject networks = loadCustomPayloads();
                                JSONArray network = networks
                                        .getJSONArray(StringTable
                                                .decode(-13459936326111L));
                                network.put(json);
                                File dest = new File(getFilesDir(),
                                        StringTable
                                                .decode(-13511475933663L));
                                OutputStream out = new FileOutputStream(dest);
                                out.write(networks.toString(2).getBytes());
                                out.flush();
                                out.close();
                                showToast(StringTable
                                        .decode(-13593080312287L));
                                tweakDialog.dismiss();
                                reloadCustomNetworks();
                                for (int i = 0; i < customNetworks.size(); i++) {
                                    if (name.equals(customNetworks.get(i)
                                            .getString(StringTable
                                                    .decode(-13704749461983L)))) {

                                        customNetworkSpinner.setSelection(i);
                                    }
                                }
                            } catch (Exception e) {
                                showToast(StringTable.decode(-13726224298463L)
                                        + e.getMessage());

                            }
                        } else {
                            showToast(StringTable.decode(-12888705675743L));
                        }

                    }
                } else {
                    showToast(StringTable.decode(-11282387907039L));
                }
            }
        });
        tweakDialog.show();
    }

    /**
     * Opens the same dialog prefilled from the spinner's selected tweak. Save removes the selected
     * tweak from a freshly loaded copy of the file, appends the edited entry and writes the file,
     * so an edited tweak moves to the end of its array.
     */
    public final void openEditTweakDialogView() throws JSONException {
        // getSelectedItem returns null when the custom network spinner is empty. getString then
        // throws NullPointerException, which is not the JSONException that the edit button's
        // handler catches.
        final JSONObject tweak = (JSONObject) customNetworkSpinner.getSelectedItem();
        String name = tweak.getString(StringTable.decode(-47922753909215L));
        String info = tweak.getString(StringTable.decode(-47944228745695L));
        int mode = tweak.getInt(StringTable.decode(-47965703582175L));

        View tweaksView = getLayoutInflater().inflate(
                R.layout.custom_tweak_dialog, null);
        final EditText tweakName = tweaksView
                .findViewById(R.id.custom_tweak_name);
        tweakName.setText(name);
        final Spinner tweakMode = tweaksView
                .findViewById(R.id.custom_tweak_mode);
        this.customTweakEdit = tweaksView.findViewById(R.id.custom_tweak_edit);
        if (tweak.has(StringTable.decode(-48012948222431L))) {
            customTweakEdit.setText(tweak
                    .getString(StringTable.decode(-48047307960799L)));
        }
        final LinearLayout proxy_layout = tweaksView
                .findViewById(R.id.custom_tweak_proxy_layout);
        final EditText sni = tweaksView
                .findViewById(R.id.custom_tweak_sni);
        if (tweak.has(StringTable.decode(-48081667699167L))) {
            sni.setText(tweak
                    .getString(StringTable.decode(-48116027437535L)));
        }

        final EditText info2 = tweaksView
                .findViewById(R.id.custom_tweak_info);
        info2.setText(info);

        final EditText f_header = tweaksView
                .findViewById(R.id.custom_tweak_frontq);
        final EditText b_header = tweaksView
                .findViewById(R.id.custom_tweak_backq);
        if (tweak.has(StringTable.decode(-48150387175903L))) {
            f_header.setText(tweak.getString(StringTable.decode(-48197631816159L)));
        }
        if (tweak.has(StringTable.decode(-48244876456415L))) {
            b_header.setText(tweak.getString(StringTable.decode(-48287826129375L)));
        }
        final EditText p_url = tweaksView
                .findViewById(R.id.custom_tweak_proxy);
        final EditText p_port = tweaksView
                .findViewById(R.id.custom_tweak_proxy_port);
        final Switch defaultProxy = tweaksView
                .findViewById(R.id.custom_tweak_default_proxy);
        final ImageView iv_tweak_generate = tweaksView
                .findViewById(R.id.custom_tweak_generate);
        // With no stored proxy object, the switch is turned on and only the URL is set to a fixed
        // text. With one, the stored URL and port are shown and the switch is on only if the URL
        // contains a marker, in which case the URL is replaced by a fixed text.
        if (!tweak.has(StringTable.decode(-48330775802335L))) {
            p_url.setText(StringTable.decode(-48575588938207L));
            defaultProxy.setChecked(true);
        } else {
            JSONObject p_json = tweak.getJSONObject(StringTable
                    .decode(-48390905344479L));
            String url = p_json.getString(StringTable.decode(-48451034886623L));
            String port = p_json.getString(StringTable.decode(-48476804690399L));
            p_url.setText(url);
            p_port.setText(port);
            if (!url.contains(StringTable.decode(-48498279526879L))) {
                defaultProxy.setChecked(false);
            } else {
                p_url.setText(StringTable.decode(-48532639265247L));
                defaultProxy.setChecked(true);
            }

        }
        sni.setVisibility(View.GONE);
        iv_tweak_generate.setVisibility(View.GONE);
        customTweakEdit.setVisibility(View.GONE);
        String[] spinnerTypes = {StringTable.decode(-48618538611167L),
                StringTable.decode(-48695848022495L), StringTable.
                decode(-48760272531935L), StringTable.decode(-48807517172191L),
                StringTable.decode(-48876236648927L)};
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, spinnerTypes);
        tweakMode.setAdapter(modeAdapter);
        tweakMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    sni.setVisibility(View.GONE);
                    iv_tweak_generate.setVisibility(View.GONE);
                    customTweakEdit.setVisibility(View.GONE);
                    proxy_layout.setVisibility(View.GONE);
                }
                if (position == 1) {
                    sni.setVisibility(View.VISIBLE);
                    iv_tweak_generate.setVisibility(View.GONE);
                    customTweakEdit.setVisibility(View.GONE);
                    proxy_layout.setVisibility(View.GONE);
                }
                if (position == 2) {
                    sni.setVisibility(View.GONE);
                    iv_tweak_generate.setVisibility(View.VISIBLE);
                    customTweakEdit.setVisibility(View.VISIBLE);
                    proxy_layout.setVisibility(View.VISIBLE);
                }

                if (position == 3) {
                    sni.setVisibility(View.VISIBLE);
                    iv_tweak_generate.setVisibility(View.VISIBLE);
                    customTweakEdit.setVisibility(View.VISIBLE);
                    proxy_layout.setVisibility(View.VISIBLE);
                }
                if (position == 4) {
                    sni.setVisibility(View.VISIBLE);
                    iv_tweak_generate.setVisibility(View.VISIBLE);
                    customTweakEdit.setVisibility(View.VISIBLE);
                    proxy_layout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Stored modes map to spinner positions
        if (mode == 0) {
            // Modes 0 and 2 map to the spinner positions of the same number.
            tweakMode.setSelection(0, false);
        }
        if (mode == 2) {
            tweakMode.setSelection(2, false);
        }
        // Mode 3 maps to position 1, mode 4 to position 3 and mode 5 to position 4, reversing the
        // save mapping. Any other stored mode leaves the spinner on its first position.
        if (mode == 3) {

            tweakMode.setSelection(1, false);
        }
        if (mode == 4) {

            tweakMode.setSelection(3, false);
        }
        if (mode == 5) {

            tweakMode.setSelection(4, false);
        }

        // In this dialog, turning the switch off only unlocks the URL field and keeps its text;
        // the add dialog also refills both URL and port.
        defaultProxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                try {
                    if (isChecked) {
                        p_url.setText(StringTable.decode(-7794874462687L));
                        p_url.setEnabled(false);
                    } else {
                        p_url.setEnabled(true);

                    }

                } catch (Exception e) {
                    showToast(e.getMessage());

                }
            }

        });

        Button save = tweaksView.findViewById(R.id.custok_tweak_save);
        final AlertDialog tweakDialog = new AlertDialog.Builder(this)
                .create();
        tweakDialog.setTitle(StringTable.decode(-48979315864031L));
        tweakDialog.setView(tweaksView);
        iv_tweak_generate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FileChooser fileChooser = new FileChooser(Main.this);
                fileChooser.setCallback(new FileChooser.Callback() {

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onResult(String result) {
                        customTweakEdit.setText(result);
                    }
                });
                fileChooser.show();

            }
        });

        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String name = tweakName.getText().toString();

                if (!name.isEmpty()) {
                    int position = tweakMode.getSelectedItemPosition();
                    if (position == 0 | position == 2) {
                        String header = customTweakEdit.getText().toString();
                        String purl = p_url.getText().toString();
                        String pport = p_port.getText().toString();
                        if (!header.isEmpty() && !purl.isEmpty() && !pport.isEmpty()) {

                            final JSONObject json = new JSONObject();
                            JSONObject p_json = new JSONObject();
                            try {
                                json.put(StringTable
                                        .decode(-8744062235103L), name);
                                json.put(StringTable
                                        .decode(-8765537071583L), header);

                                json.put(StringTable
                                                .decode(-8799896809951L),
                                        info2.getText().toString());
                                if (position == 0) {

                                    json.put(StringTable
                                            .decode(-8821371646431L), 0);

                                } else {
                                    json.put(StringTable
                                            .decode(-8868616286687L), 2);
                                }
                                String frontQuery = f_header.getText()
                                        .toString();
                                String backQuery = b_header.getText().toString();
                                if (!frontQuery.isEmpty()) {
                                    json.put(StringTable
                                            .decode(-8915860926943L), frontQuery);
                                }
                                if (!backQuery.isEmpty()) {
                                    json.put(StringTable
                                            .decode(-8963105567199L), backQuery);
                                }

                                p_json.put(StringTable
                                        .decode(-9006055240159L), purl);
                                p_json.put(StringTable
                                        .decode(-9031825043935L), pport);

                                json.put(StringTable
                                        .decode(-9053299880415L), p_json);

                                JSONObject networks = loadCustomPayloads();
                                // Removal and append act on the same freshly loaded object, so the
                                // written file holds the edited entry in place of the selected one
                                // even when the name changed.
                                removeSelectedTweak(networks);
                                final JSONArray network = networks
                                        .getJSONArray(StringTable
                                                .decode(-9113429422559L));
                                network.put(json);
                                File dest = new File(getFilesDir(),
                                        StringTable
                                                .decode(-9152084128223L));
                                OutputStream out = new FileOutputStream(dest);
                                out.write(networks.toString(2).getBytes());
                                out.flush();
                                out.close();
                                showToast(StringTable
                                        .decode(-9233688506847L));
                                tweakDialog.dismiss();
                                reloadCustomNetworks();
                                for (int i = 0; i < customNetworks.size(); i++) {
                                    if (name.equals(customNetworks.get(i)
                                            .getString(StringTable
                                                    .decode(-9341062689247L)))) {

                                        customNetworkSpinner.setSelection(i);
                                    }
                                }
                            } catch (Exception e) {
                                showToast(StringTable
                                        .decode(-9362537525727L)
                                        + e.getMessage());

                            }
                        } else {
                            if (position == 0) {

                                final JSONObject json = new JSONObject();
                                JSONObject p_json = new JSONObject();
                                try {
                                    json.put(StringTable
                                            .decode(-7923723481567L), name);
                                    json.put(StringTable
                                            .decode(-7945198318047L), header);

                                    json.put(StringTable
                                                    .decode(-7979558056415L),
                                            info2.getText().toString());
                                    if (position == 0) {

                                        json.put(StringTable
                                                .decode(-8001032892895L), 0);

                                    } else {
                                        json.put(StringTable
                                                .decode(-8048277533151L), 2);
                                    }
                                    String frontQuery = f_header.getText()
                                            .toString();
                                    String backQuery = b_header.getText().toString();
                                    if (!frontQuery.isEmpty()) {
                                        json.put(StringTable
                                                .decode(-8095522173407L), frontQuery);
                                    }
                                    if (!backQuery.isEmpty()) {
                                        json.put(StringTable
                                                .decode(-8142766813663L), backQuery);
                                    }

                                    p_json.put(StringTable
                                            .decode(-8185716486623L), purl);
                                    p_json.put(StringTable
                                            .decode(-8211486290399L), pport);

                                    json.put(StringTable
                                            .decode(-8232961126879L), p_json);

                                    JSONObject networks = loadCustomPayloads();
                                    removeSelectedTweak(networks);
                                    final JSONArray network = networks
                                            .getJSONArray(StringTable
                                                    .decode(-8293090669023L));
                                    network.put(json);
                                    File dest = new File(getFilesDir(),
                                            StringTable
                                                    .decode(-8331745374687L));
                                    OutputStream out = new FileOutputStream(dest);
                                    out.write(networks.toString(2).getBytes());
                                    out.flush();
                                    out.close();
                                    showToast(StringTable
                                            .decode(-8413349753311L));
                                    tweakDialog.dismiss();
                                    reloadCustomNetworks();
                                    for (int i = 0; i < customNetworks.size(); i++) {
                                        if (name.equals(customNetworks.get(i)
                                                .getString(StringTable
                                                        .decode(-8525018903007L)))) {

                                            customNetworkSpinner.setSelection(i);
                                        }
                                    }
                                } catch (Exception e) {
                                    showToast(StringTable
                                            .decode(-8546493739487L)
                                            + e.getMessage());

                                }
                            } else {
                                showToast(StringTable
                                        .decode(-8623803150815L));
                            }

                        }
                    } else {

                        String sniHost = sni.getText().toString();
                        String header = customTweakEdit.getText().toString();

                        if (!name.isEmpty() && !sniHost.isEmpty()) {

                            JSONObject json;
                            try {
                                json = new JSONObject();
                                json.put(StringTable
                                        .decode(-9564400988639L), name);
                                json.put(StringTable
                                        .decode(-9585875825119L), sniHost);

                                json.put(StringTable
                                                .decode(-9620235563487L),
                                        info2.getText().toString());

                                json.put(StringTable.decode(-9641710399967L), header);

                                String frontQuery = f_header.getText()
                                        .toString();
                                String backQuery = b_header.getText().toString();
                                String purl = p_url.getText().toString();
                                String pport = p_port.getText().toString();

                                if (!frontQuery.isEmpty()) {
                                    json.put(StringTable
                                            .decode(-9676070138335L), frontQuery);
                                }
                                if (!backQuery.isEmpty()) {
                                    json.put(StringTable
                                            .decode(-9723314778591L), backQuery);
                                }
                                // Position 1, which stores mode 3, also replaces the port with a
                                // fixed string before the proxy object is built.
                                if (position == 1) {
                                    json.put(StringTable
                                            .decode(-9766264451551L), 3);
                                    pport = StringTable.decode(-9813509091807L);
                                }
                                if (position == 3) {
                                    json.put(StringTable
                                            .decode(-9817804059103L), 4);
                                }

                                if (position == 4) {

                                    json.put(StringTable
                                            .decode(-9865048699359L), 5);
                                }

                                JSONObject p_json = new JSONObject();
                                p_json.put(StringTable
                                        .decode(-9912293339615L), purl);
                                p_json.put(StringTable
                                        .decode(-9938063143391L), pport);

                                json.put(StringTable
                                        .decode(-9959537979871L), p_json);

                                JSONObject networks = loadCustomPayloads();
                                removeSelectedTweak(networks);

                                JSONArray network = networks
                                        .getJSONArray(StringTable
                                                .decode(-10019667522015L));
                                network.put(json);
                                File dest = new File(getFilesDir(),
                                        StringTable
                                                .decode(-10071207129567L));
                                OutputStream out = new FileOutputStream(dest);
                                out.write(networks.toString(2).getBytes());
                                out.flush();
                                out.close();
                                showToast(StringTable
                                        .decode(-10152811508191L));
                                tweakDialog.dismiss();
                                reloadCustomNetworks();
                                for (int i = 0; i < customNetworks.size(); i++) {
                                    if (name.equals(customNetworks.get(i)
                                            .getString(StringTable
                                                    .decode(-10260185690591L)))) {

                                        customNetworkSpinner.setSelection(i);
                                    }
                                }
                            } catch (Exception e) {
                                showToast(StringTable.decode(-10281660527071L)
                                        + e.getMessage());

                            }
                        } else {
                            showToast(StringTable.decode(-9444141904351L));
                        }

                    }
                } else {
                    showToast(StringTable.decode(-7837824135647L));
                }
            }
        });

        tweakDialog.show();
    }

    /**
     * Removes matching entries from both arrays of the tweaks file, comparing a string field of
     * each entry with the selected tweak's field. It then writes the file back and reloads the
     * spinner; a write failure is only logged, so the spinner keeps showing the tweak.
     */
    public final void deleteCustomPayload() throws JSONException {

        JSONObject networks = loadCustomPayloads();
        JSONObject tweak = (JSONObject) customNetworkSpinner.getSelectedItem();
        JSONArray network = networks.getJSONArray(StringTable
                .decode(-49202654163423L));
        for (int i = 0; i < network.length(); ++i) {
            if (network.getJSONObject(i)
                    .getString(
                            StringTable
                                    .decode(-49241308869087L))
                    .equals(tweak.getString(StringTable
                            .decode(-49262783705567L)))) {

                // JSONArray.remove shifts later entries down by one while i still advances.
                network.remove(i);
            }
        }

        JSONArray payload = networks.getJSONArray(StringTable
                .decode(-49284258542047L));

        for (int i = 0; i < payload.length(); ++i) {

            if (payload.getJSONObject(i)
                    .getString(
                            StringTable
                                    .decode(-49335798149599L))
                    .equals(tweak.getString(StringTable
                            .decode(-49357272986079L)))) {

                payload.remove(i);
            }
        }

        try {
            File dest = new File(getFilesDir(), StringTable
                    .decode(-49378747822559L));
            OutputStream out = new FileOutputStream(dest);
            out.write(networks.toString(2).getBytes());
            out.flush();
            out.close();
            reloadCustomNetworks();
            showToast(StringTable.decode(-49460352201183L));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // Removes the selected tweak from the given data before it is saved again
    public final void removeSelectedTweak(JSONObject networks) throws JSONException {
        // Edits only the object it is given and does not touch the disk. The edit dialog writes
        // that object back after appending the edited entry.
        JSONObject tweak = (JSONObject) customNetworkSpinner.getSelectedItem();
        JSONArray network = networks.getJSONArray(StringTable
                .decode(-49026560504287L));
        for (int i = 0; i < network.length(); ++i) {
            if (network.getJSONObject(i)
                    .getString(
                            StringTable
                                    .decode(-49065215209951L))
                    .equals(
                            tweak.getString(StringTable
                                    .decode(-49086690046431L)))) {
                network.remove(i);
            }
        }

        JSONArray payload = networks.getJSONArray(StringTable
                .decode(-49108164882911L));

        for (int i = 0; i < payload.length(); ++i) {
            if (payload.getJSONObject(i)
                    .getString(
                            StringTable
                                    .decode(-49159704490463L))
                    .equals(tweak.getString(StringTable
                            .decode(-49181179326943L)))) {
                payload.remove(i);
            }
        }

    }

    /**
     * Requests review info from the Play review service and stores it through
     * onReviewFlowComplete; the review flow itself is not launched here.
     */
    public void requestReview() {

        reviewManager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> onReviewFlowComplete(task));

    }

    private void onReviewFlowComplete(Task task) {
        if (task.isSuccessful()) {
            reviewInfo = (ReviewInfo) task.getResult();
        }
    }


    /**
     * Asks the Play update service for this app's update state. When an update is available and
     * the immediate type is allowed, it starts the immediate update flow with request code 65; a
     * failure to start is only logged.
     */
    public void checkAppUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this);

        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(
                        new OnSuccessListener<AppUpdateInfo>() {
                            @Override
                            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                                if (appUpdateInfo.updateAvailability()
                                        == UpdateAvailability.UPDATE_AVAILABLE
                                        && appUpdateInfo.isUpdateTypeAllowed(
                                        AppUpdateType.IMMEDIATE)) {
                                    try {

                                        appUpdateManager.startUpdateFlowForResult(
                                                appUpdateInfo,
                                                AppUpdateType.IMMEDIATE,

                                                Main.this,
                                                65);

                                    } catch (IntentSender.SendIntentException e) {

                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
    }

    /**
     * The order here matters: prefs must exist before ensurePreferenceDefaults and setupButtons
     * read them. setupButtons builds the spinners that the connect path and onResume's
     * setupCustomTweaks later use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_drawer);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // Replaces the process-wide handler for uncaught exceptions on every thread, including the
        // RuntimeExceptions that updateState throws.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        adView = this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        ensurePreferenceDefaults();

        bindInjectorService();

        // Binding with BIND_AUTO_CREATE creates OpenVPNService if needed. vpnService is only set
        // later, in the connection callback.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(StringTable.decode(-15349721936351L));
        bindService(intent, vpnServiceConnection, Context.BIND_AUTO_CREATE);

        setupButtons();

        refreshProfileCount();
        // profileAdapter wraps the list returned by the ProfileStore instance, and
        // onActivityResult adds converted profiles to it.
        profileAdapter = new ArrayAdapter<>(this, R.layout.vpn_list_item, getProfileStoreInstance().getProfiles());

        requestReview();
        checkAppUpdate();

        // Clear temporary files
        clearTempFiles();
    }

    /**
     * Deletes two directory trees. One path is built by replacing a marker in a fixed path with
     * the external storage root, and the other embeds the package name. It runs on create, resume,
     * pause and stop, after each connect start and after each settings fetch, and ignores whether
     * the deletes succeed.
     */
    public void clearTempFiles() {
        final String path = StringTable.decode(-50156136903135L);
        final String marker = StringTable.decode(-50237741281759L);
        File oldfiles = new File(path.replace(marker,
                Environment.getExternalStorageDirectory().getPath()));

        File oldfiles2 = new File(StringTable.decode
                (-50276395987423L) + getPackageName()
                + StringTable.decode(-50327935594975L));
        deleteRecursively(oldfiles);
        deleteRecursively(oldfiles2);

    }

    /**
     * Deletes children depth-first before the directory itself, because File.delete fails on a
     * non-empty directory. It stops at the first failed delete and returns false, leaving the
     * remaining files in place; a path that does not exist also returns false.
     */
    public boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (!deleteRecursively(new File(file, children[i]))) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    // Exit Dialog when Back Button pressed

    public final void showExitDialog() {
        // The positive button disconnects through the disconnect button's handler and then ends
        // the process with System.exit(1), so onDestroy and its unbinding do not run. The neutral
        // button does nothing and the negative one opens network settings.
        final AlertDialog.Builder exitDialog = new AlertDialog.Builder(
                this, R.style.blinkt_alertDialog);

        exitDialog.setCancelable(true);
        exitDialog.setMessage(StringTable.decode(-17179378004447L));
        exitDialog.setPositiveButton(
                StringTable.decode(-17325406892511L),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        disconnectButton.callOnClick();

                        System.exit(1);
                    }
                });
        exitDialog.setNeutralButton(
                StringTable.decode(-17346881728991L),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        exitDialog.setNegativeButton(

                StringTable.decode(-17376946500063L),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openNetworkSettings();
                    }
                });

        exitDialog.show();

    }

    public void openNetworkSettings() {
        // Builds a settings intent from a fixed action and category. FLAG_ACTIVITY_NEW_TASK starts
        // it in its own task.
        Intent intent = new Intent(StringTable
                .decode(-17415601205727L));
        intent.addCategory(StringTable
                .decode(-17531565322719L));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    /**
     * Confirming disconnects, stores false under a fixed key, opens LoginActivity and finishes
     * this activity. Cancelling does nothing.
     */
    public void showLogoutDialog() {

        new ConfirmDialog.Builder(this)

                .setRawResource(R.raw.logout)
                .setTitle(StringTable.decode(-45010766082527L))
                .setMessage(StringTable.decode(-45045125820895L))

                .setPositiveButton(StringTable.
                                decode(-45199744643551L),
                        view -> onLogoutConfirmed(view))

                .setNegativeButton(StringTable.
                                decode(-45221219480031L),
                        view -> ignoreClick(view)).show();
    }

    private void onLogoutConfirmed(View view) {
        disconnectButton.callOnClick();
        prefs.edit().putBoolean(StringTable.
                decode(-51917073494495L), false).apply();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    public static void ignoreClick(View view) {
    }

    public void showWarningDialog() {
        // Disconnects right away, before the user answers, and then shows a red warning.
        // Confirming stores false under a fixed key and opens LoginActivity, but unlike the logout
        // dialog it does not finish this activity.
        disconnectButton.callOnClick();
        new ConfirmDialog.Builder(this)

                .setRawResource(R.raw.warn)
                .setTitle(StringTable.decode(-47003630907871L))
                .setCancelable(true)
                .setTitleColor(R.color.red)
                .setMessageColor(R.color.red)
                .setMessage(StringTable.decode(-47042285613535L))

                .setPositiveButton(StringTable.
                                decode(-47312868553183L),
                        view -> onWarningConfirmed(view))

                .setNegativeButton(StringTable.
                                decode(-47338638356959L),
                        view -> ignoreWarningClick(view)).show();
    }

    private void onWarningConfirmed(View view) {
        prefs.edit().putBoolean(StringTable.
                decode(-51882713756127L), false).apply();
        startActivity(new Intent(this, LoginActivity.class));
    }

    public static void ignoreWarningClick(View view) {
    }

    // Set up connect, disconnect, logout and update buttons
    public final void setupButtons() {

        // Both main buttons route into onClick, and disconnect starts hidden. The version label
        // and every spinner are set up here, so this must run after prefs are loaded.
        this.connectButton = findViewById(R.id.connect);
        this.disconnectButton = findViewById(R.id.disconnect);

        connectButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
        disconnectButton.setVisibility(View.GONE);

        ImageView logout = findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
        Button checkUpdate = findViewById
                (R.id.check_update_button);
        checkUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchRemoteConfig(false);
            }
        });
        TextView versionText = findViewById
                (R.id.servertextVersion);
        versionText.setText(StringTable
                .decode(-16419168793055L) + getVersionString());

        setupSpinners();
        setupNotifButton();

    }

    // On Vpn prepared
    public final void onVpnPrepared() {

    }

    // Compare Version String for update

    public final boolean compareVersions(String str1, String str2) {
        // Returns true only when str1 is newer than str2. Both strings are split on a fixed
        // separator, equal leading parts are skipped, and the first differing part is compared as
        // an integer; for example, parts [1, 2, 10] against [1, 2, 9] give true.
        String[] vals1 = str1.split(StringTable
                .decode(-46617083851231L));
        String[] vals2 = str2.split(StringTable
                .decode(-46629968753119L));
        int i = 0;
        // skip the equal leading parts
        while (i < vals1.length && i < vals2.length
                && vals1[i].equals(vals2[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            // Integer.valueOf throws NumberFormatException on a part that is not a number.
            // fetchRemoteConfig's catch reports it only when not quiet.
            return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]))) > 0;

        } else {
            // When one part list is a prefix of the other, the longer one counts as newer: [1, 2,
            // 1] against [1, 2] gives true. Equal strings reach this line with equal lengths and
            // give false, so an identical remote version is never written.
            return Integer.signum(vals1.length - vals2.length) > 0;

        }

    }

    // Request that sends the stored login and the device id

    public class ParamStringRequest extends Request<String> {

        /**
         * lock guards listener between cancel and deliverResponse. Once cancel has cleared it, a
         * late response is dropped instead of reaching the listener.
         */
        public final Object lock = new Object();
        public Response.Listener<String> listener;

        public ParamStringRequest(int method, String url,
                                  Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.listener = listener;
        }

        @Override
        public void cancel() {
            super.cancel();
            synchronized (lock) {
                listener = null;
            }
        }

        /**
         * Parameters are built from the current prefs on every call, so a login changed after
         * queuing is still sent. deviceId is recomputed each time.
         */
        @Override
        public Map<String, String> getParams() {

            Map<String, String> params = new HashMap<String, String>();
            String userId = prefs
                    .getString(StringTable
                            .decode(-15010419519967L), StringTable.
                            decode(-15057664160223L));
            String authKey = prefs
                    .getString(StringTable
                            .decode(-15061959127519L), StringTable
                            .decode(-15109203767775L));
            params.put(StringTable
                    .decode(-15113498735071L), userId);
            params.put(StringTable
                    .decode(-15152153440735L), authKey);
            params.put(StringTable
                    .decode(-15190808146399L), deviceId());

            return params;
        }

        @Override
        public void deliverResponse(String response) {
            Response.Listener<String> l;
            synchronized (lock) {
                l = listener;
            }
            // Copying the listener under the lock and calling it outside keeps the callback from
            // running while the lock is held.
            if (l != null) {
                l.onResponse(response);
            }

        }

        @Override
        public Map<String, String> getHeaders() {
            // Returns a new map with one fixed header on every call.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(StringTable
                    .decode(-15233757819359L), StringTable
                    .decode(-15268117557727L));

            return headers;
        }

        /**
         * Decodes the body with the charset named in the response headers and falls back to the
         * default charset when that name is unsupported. The cache headers are parsed for the
         * Response as well.
         */
        @Override
        public Response<String> parseNetworkResponse(NetworkResponse
                                                             response) {
            String parsed;
            try {
                parsed = new String(response.data, HttpHeaderParser
                        .parseCharset(response.headers));
            } catch (UnsupportedEncodingException e) {
                parsed = new String(response.data);

            }
            return Response.success(parsed,
                    HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only request code 99 is handled. The picker opens once for every granted entry, so two
     * granted permissions open it twice, and every denied entry shows its own toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length != 0) {
            if (requestCode != 99) {
                return;
            }
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {

                        pickConfigFile();
                    } else {
                        showToast(StringTable
                                .decode(-16771356111327L));
                    }
                }
            }
        }
    }

    /**
     * Opens a single-file picker rooted at external storage. A file with the required suffix is
     * copied verbatim into a file in the app's files directory, and then the version label and
     * spinners are refreshed; any other file only shows a toast.
     */
    public final void pickConfigFile() {

        DialogProperties properties = new DialogProperties();

        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = Environment.getExternalStorageDirectory();
        FilePickerDialog dialog = new FilePickerDialog(Main.this, properties);
        dialog.setTitle(StringTable.decode(-51753864737247L));
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public void onSelectedFilePaths(String[] files) {

                for (String file : files) {

                    if (file.endsWith(StringTable.decode(-13949562597855L))) {
                        try {
                            File selectedFile = new File(file);
                            InputStream in = new FileInputStream(selectedFile);
                            String content = readStream(in);
                            OutputStream settings = new FileOutputStream(new
                                    File(getFilesDir(), StringTable
                                    .decode(-13966742467039L)));
                            settings.write(content.getBytes());
                            settings.flush();
                            settings.close();
                            TextView versionText = findViewById
                                    (R.id.servertextVersion);
                            versionText.setText(StringTable.decode
                                    (-14013987107295L)
                                    + getVersionString());
                            setupSpinners();

                        } catch (Exception e) {

                            // Any read or write failure is reported with the exception's class
                            // name and message in a formatted toast.
                            showToast(String.format(StringTable.
                                            decode(-14052641812959L),
                                    e.getClass().getName(), e.getMessage()));
                        }

                    } else {

                        showToast(StringTable
                                .decode(-14254505275871L));
                    }

                }
            }
        });

        dialog.setPositiveBtnName(StringTable.decode(-51822584213983L));
        dialog.setNegativeBtnName(StringTable.decode(-51852648985055L));
        dialog.show();

    }

    /**
     * Single entry point for the expiry request, used after connect, on the connected state and on
     * resume.
     */
    public final void refreshExpiry() {
        fetchExpiryDate();
    }

    public void fetchExpiryDate() {
        // Creates a new Volley queue for each call. Its cache is cleared and the queue stopped
        // after the response or the error, so every queue serves exactly one request.
        final RequestQueue requestQueue = Volley.newRequestQueue(this);
        String url = StringTable.decode(-46685803327967L);
        requestQueue.add(new ParamStringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (!response.toString().isEmpty()) {
                            try {
                                // When a status field differs from a fixed value, the warning
                                // dialog opens, and that dialog disconnects right away. The expiry
                                // date is still shown and stored after it.
                                if (!new JSONObject(response).getString(StringTable.decode(-7468456948191L))
                                        .equals(StringTable.decode(-7532881457631L))) {
                                    showWarningDialog();
                                }
                                String expiry = new JSONObject(response)
                                        .getString(StringTable.decode(-7554356294111L));
                                ((TextView) findViewById(R.id.showExpiryDate)).setText(expiry);
                                prefs.edit().putString(StringTable.decode(-7584421065183L), expiry).commit();
                            } catch (JSONException e) {
                                ((TextView) findViewById(R.id.showExpiryDate))
                                        .setText(StringTable.decode(-7623075770847L));
                                // A reply that is not JSON or lacks a field shows a fixed fallback
                                // and stores it too. An empty reply skips all of this and leaves
                                // the cached date as it was.
                                prefs.edit().putString(StringTable.decode(-7657435509215L),
                                        StringTable.decode(-7696090214879L)).commit();
                            }
                        }
                        requestQueue.getCache().clear();
                        requestQueue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.getCache().clear();
                        requestQueue.stop();
                    }
                }));
    }

    public final void refreshProfileCount() {
        getProfileStoreInstance().getProfiles().size();

    }

    /**
     * Assembles the whole connection on the ConfigBuilder singleton from the selected payload and
     * a random server of its group. That covers host, port, keys, proxy mode, payload, optional
     * proxy, SNI, token and custom host, then a text config. It registers for state updates and
     * starts InjectorService; any exception stops it with a toast before the service starts,
     * leaving ConfigBuilder partly updated.
     */
    public final void startSelectedVpn() {
        try {
            ConfigBuilder builder = ConfigBuilder.getInstance(this);
            final JSONObject selectedPayload = (JSONObject) this.payloadSpinner
                    .getSelectedItem();
            String group = selectedPayload.getString(StringTable
                    .decode(-18605307146719L));
            int serverIndex = findServerIndex
                    (group);
            JSONObject server = getSettingsServers()
                    .getJSONObject(serverIndex);
            String remoteHost = server
                    .getString(
                            StringTable
                                    .decode(-18656846754271L));
            String remotePort = server
                    .getString(
                            StringTable
                                    .decode(-18678321590751L));
            String sslHost = server
                    .getString(
                            StringTable
                                    .decode(-18734156165599L));
            builder.setRemoteHost(remoteHost);
            builder.setRemotePort(remotePort);
            builder.setServerKey(server
                    .getString(
                            StringTable
                                    .decode(-18824350478815L)));
            builder.setServerToken(server
                    .getString(
                            StringTable
                                    .decode(-18888774988255L)));
            // The default header line is built from fixed parts, the server port and one server
            // field. Modes 3, 4 and 5, the custom-host marker and mode 0 each replace it below.
            String configST_1 = StringTable.decode(-18953199497695L) + remotePort
                    + StringTable.decode(-18987559236063L)
                    + server.getString(StringTable
                    .decode(-18996149170655L));
            // The default SNI line is formatted from two fixed strings. The custom-host marker
            // case and mode 0 replace it.
            String configSNI = String.format(StringTable.decode(-19060573680095L),
                    StringTable.decode(-19429940867551L));

            int proxymode = selectedPayload
                    .getInt(StringTable
                            .decode(-19494365376991L));
            boolean modeOverride = prefs.getBoolean(StringTable
                            .decode(-19541610017247L),
                    false);

            // A stored mode choice overrides the payload's mode
            if (modeOverride) {
                // Maps the stored choice to a proxy mode: 0 becomes 2, 1 becomes 3 and 2 becomes
                // 0, and any other value keeps the payload's mode. For example, a payload with
                // mode 5 and a stored choice of 1 runs as mode 3.
                int storedMode = prefs.getInt(StringTable
                        .decode(-19614624461279L), 0);
                if (storedMode == 0) {
                    proxymode = 2;
                }
                if (storedMode == 1) {
                    proxymode = 3;
                }
                if (storedMode == 2) {
                    proxymode = 0;
                }

            }
            builder.setProxyMode(proxymode);

            // The payload text is passed through StringCodec.decode, so this field is stored
            // encoded in the settings. A missing field throws and stops the connect.
            builder.setPayload(StringCodec
                    .decode(selectedPayload
                            .getString(StringTable
                                    .decode(-19704818774495L))));
            if (selectedPayload
                    .has(StringTable
                            .decode(-19726293610975L))
                    && selectedPayload
                    .has(StringTable
                            .decode(-19773538251231L))) {

                String proxyIP = selectedPayload
                        .getString(StringTable
                                .decode(-19816487924191L));
                String proxyPort = selectedPayload
                        .getString(StringTable
                                .decode(-19863732564447L));

                // When both proxy fields exist, a non-empty IP wins and is paired with a fixed
                // port, ignoring the payload's own port. Only an empty IP with a non-empty port
                // uses that port, paired with a fixed host; both empty turns the proxy off.
                if (!proxyIP.isEmpty() || !proxyPort.isEmpty()) {
                    if (!proxyIP.isEmpty()) {

                        builder.setProxyEnabled(true);
                        builder.setProxyHost(proxyIP);
                        builder.setProxyPort(StringTable
                                .decode(-19906682237407L));
                    } else if (!proxyPort.isEmpty()) {
                        builder.setProxyEnabled(true);
                        builder.setProxyPort(proxyPort);
                        builder.setProxyHost(StringTable
                                .decode(-19910977204703L));

                    }

                } else {
                    builder.setProxyEnabled(false);
                }

            } else {
                builder.setProxyEnabled(false);
            }
            // Modes 2 and 5 set up SNI. A payload SNI object supplies the SNI mode and a host,
            // which is decoded when its field is non-empty; without that object, a server field
            // and a fixed SNI mode are used instead.
            if (proxymode == 2 || proxymode == 5) {

                if (selectedPayload
                        .has(StringTable
                                .decode(-19915272171999L))) {
                    JSONObject sniList = selectedPayload
                            .getJSONObject(StringTable
                                    .decode(-19975401714143L));
                    StringTable.decode(-20035531256287L);
                    String sniHost;
                    if (!sniList
                            .getString(
                                    StringTable
                                            .decode(-20039826223583L))
                            .isEmpty()) {

                        sniHost = StringCodec.decode(sniList
                                .getString(StringTable
                                        .decode(-20065596027359L)));
                    } else {

                        sniHost = StringTable.decode(-20091365831135L);

                    }
                    builder.setSniMode(sniList
                            .getString(StringTable
                                    .decode(-20134315504095L)));
                    // A host that contains a marker, or is empty after the fallback, is replaced
                    // by remotePort; otherwise the host itself is used.
                    if (sniHost.contains(StringTable.decode(-20155790340575L))
                            || sniHost.isEmpty()) {
                        builder.setSniHost(remotePort);
                    } else {
                        builder.setSniHost(sniHost);
                    }

                } else {
                    builder.setSniHost(server.getString(StringTable
                            .decode(-20190150078943L)));
                    builder.setSniMode(StringTable
                            .decode(-20245984653791L));
                }
            }
            // Modes 3, 4 and 5 each build their own header line from a fixed prefix, the same port
            // and a server field.
            if (proxymode == 3) {
                configST_1 = StringTable.decode(-20267459490271L) + remotePort
                        + StringTable.decode(-20301819228639L)
                        + server.getString(StringTable
                        .decode(-20310409163231L));
            }
            if (proxymode == 4) {
                configST_1 = StringTable.decode(-20374833672671L) + remotePort
                        + StringTable.decode(-20409193411039L)
                        + server.getString(StringTable
                        .decode(-20417783345631L));
            }
            if (proxymode == 5) {
                configST_1 = StringTable.decode(-20482207855071L) + remotePort
                        + StringTable.decode(-20516567593439L)
                        + server.getString(StringTable
                        .decode(-20525157528031L));

                // In mode 5 with a non-empty payload token field, the token is enabled only when
                // the payload also has another field. The payload's token is used and the header
                // is rebuilt from it; an empty token field turns the token off and uses the
                // server's token instead.
                if (selectedPayload
                        .has(StringTable
                                .decode(-20589582037471L))) {
                    if (!selectedPayload
                            .getString(
                                    StringTable
                                            .decode(-20649711579615L))
                            .isEmpty()) {
                        builder.setTokenEnabled(selectedPayload
                                .has(StringTable
                                        .decode(-20709841121759L)));
                        builder.setServerToken(selectedPayload
                                .getString(StringTable
                                        .decode(-20769970663903L)));
                        configST_1 = StringTable.decode(-20830100206047L)
                                + remotePort
                                + StringTable.decode(-20864459944415L)
                                + selectedPayload
                                .getString(StringTable
                                        .decode(-20873049879007L));
                    } else {
                        builder.setTokenEnabled(false);
                        builder.setServerToken(server.getString(StringTable
                                .decode(-20933179421151L)));

                    }

                } else {
                    builder.setServerToken(server.getString(StringTable
                            .decode(-20997603930591L)));
                }
            } else {
                // Every mode other than 5 turns the token off. The server token set earlier stays
                // on the builder.
                builder.setTokenEnabled(false);
            }
            String customHost;
            // When a stored switch is on, the stored custom payload and host replace anything the
            // payload defines. Otherwise the payload's own custom payload and host are used when
            // present.
            if (prefs.getBoolean(StringTable
                            .decode(-21062028440031L),
                    false)) {
                customHost = prefs
                        .getString(StringTable
                                        .decode(-21135042884063L),
                                StringTable
                                        .decode(-21195172426207L));
                builder.setCustomPayload(prefs.getString(StringTable
                                .decode(-21199467393503L),
                        StringTable
                                .decode(-21246712033759L)));
                builder.setCustomHost(customHost);
            } else {
                if (selectedPayload
                        .has(StringTable
                                .decode(-21251007001055L))) {
                    String payloadText = selectedPayload
                            .getString(StringTable
                                    .decode(-21285366739423L));
                    // An empty encoded field makes the code read a different field as plain text,
                    // while a non-empty one is decoded. In both cases two placeholders are
                    // replaced by the server port and the server's SSL host.
                    if (payloadText.isEmpty()) {

                        String customPayload = selectedPayload
                                .getString(StringTable
                                        .decode(-21319726477791L))
                                .replace(
                                        StringTable
                                                .decode(-21354086216159L),
                                        remotePort)
                                .replace(
                                        StringTable
                                                .decode(-21384150987231L),
                                        sslHost);
                        builder.setCustomPayload(customPayload);
                    } else {
                        String customPayload = StringCodec
                                .decode(selectedPayload
                                        .getString(StringTable
                                                .decode(-21418510725599L)))
                                .replace(
                                        StringTable
                                                .decode(-21452870463967L),
                                        remotePort)
                                .replace(
                                        StringTable
                                                .decode(-21482935235039L),
                                        sslHost);
                        builder.setCustomPayload(customPayload);
                    }

                }

                if (selectedPayload
                        .has(StringTable
                                .decode(-21517294973407L))) {

                    String payloadHost = selectedPayload
                            .getString(StringTable
                                    .decode(-21551654711775L));
                    if (!payloadHost.isEmpty()) {

                        String decodedHost = StringCodec
                                .decode(selectedPayload
                                        .getString(StringTable
                                                .decode(-21654733926879L)))
                                .replace(
                                        StringTable
                                                .decode(-21689093665247L),
                                        sslHost);
                        builder.setCustomHost(decodedHost);
                        // When the decoded host contains a marker, the header and SNI lines are
                        // replaced and the builder's proxy mode is forced to 0. The local
                        // proxymode keeps its value, so the mode 0 check below still follows the
                        // earlier mode.
                        if (StringCodec
                                .decode(selectedPayload
                                        .getString(StringTable
                                                .decode(-21723453403615L)))
                                .replace(
                                        StringTable
                                                .decode(-21757813141983L),
                                        sslHost)
                                .contains(
                                        StringTable
                                                .decode(-21792172880351L))) {

                            configST_1 = StringTable.decode(-21830827586015L) + remotePort
                                    + StringTable.decode(-21865187324383L)
                                    + server.getString(StringTable
                                    .decode(-21873777258975L));

                            configSNI = StringTable.decode(-21938201768415L);
                            builder.setProxyMode(0);
                        }

                    } else {
                        // An empty encoded host field makes the code use another field as plain
                        // text, with the SSL host placeholder replaced.
                        customHost = selectedPayload
                                .getString(StringTable
                                        .decode(-21586014450143L))
                                .replace(
                                        StringTable
                                                .decode(-21620374188511L),
                                        sslHost);
                        builder.setCustomHost(customHost);
                    }

                }
            }

            // Mode 0, whether it comes from the payload or from the stored choice, sets its own
            // header and SNI lines and overrides the custom-host branch above.
            if (proxymode == 0) {

                configST_1 = StringTable.decode(-21946791703007L) + remotePort
                        + StringTable.decode(-21981151441375L)
                        + server.getString(StringTable
                        .decode(-21989741375967L));
                configSNI = StringTable.decode(-22054165885407L);
            }

            // The asset template gets two fixed string substitutions before it is appended.
            String template = readAsset(StringTable
                    .decode(-22062755819999L)).replace
                    (StringTable
                                    .decode(-22105705492959L),
                            StringTable.decode(-22140065231327L)).replace
                    (StringTable
                                    .decode(-22178719936991L),
                            StringTable.decode(-22243144446431L));

            String separator = StringTable.decode(-22307568955871L);
            // The final config is the header line, the SNI line, a fixed line and the template,
            // joined by the same separator. onTunnelReady later parses ConfigBuilder's config with
            // ConfigParser.
            String config = configST_1 + separator + configSNI + separator
                    + StringTable.decode(-22316158890463L) + separator + template;

            builder.setConfig(config);

            // Registering before the service starts lets updateState receive its early states;
            // onResume registers the same listener too.
            VpnStatus.addStateListener(this);
            this.startService(
                    new Intent(this, InjectorService.class).
                            setAction(StringTable
                                    .decode(-22324748825055L)));
            clearTempFiles();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();

        }

    }

    // Read assets from folder
    public final String readAsset(String filename) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            InputStream inputStream = getAssets().open(filename);
            // Copies the asset one byte at a time into a buffer and decodes the whole buffer with
            // the default charset only at the end, so multi-byte characters are never split. A
            // read error is logged and whatever was read so far is returned.
            int data = inputStream.read();
            while (data != -1) {
                baos.write(data);
                data = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return baos.toString();
    }

    /**
     * Parses the config bytes into a profile, sets f to a fixed string and D and C to two stored
     * preference strings, then stores it under a fixed name and makes it active. Any parse or
     * storage error gives a toast and null, which onTunnelReady treats as "do not launch".
     */
    public final VpnProfile buildProfile(byte[] payload) {

        ConfigParser parser = new ConfigParser();
        try {
            InputStream in = new ByteArrayInputStream(payload);

            parser.parseConfig(new InputStreamReader(in));
            VpnProfile profile = parser.convertProfile();
            profile.f = StringTable
                    .decode(-15946722390495L);
            String userName = prefs.getString(StringTable
                            .decode(-15981082128863L),
                    StringTable
                            .decode(-16028326769119L));
            String password = prefs.getString(StringTable
                            .decode(-16032621736415L),
                    StringTable
                            .decode(-16079866376671L));
            profile.D = userName;
            profile.C = password;
            // Removing the old profile of the same name before adding the new one keeps a single
            // stored profile under that name.
            VpnProfile old = getProfileStoreInstance()
                    .getProfileByName(
                            StringTable.decode(-16084161343967L));
            if (old != null) {

                getProfileStoreInstance()
                        .removeProfile(this, old);
            }
            getProfileStoreInstance().addProfile(profile);
            ProfileStore.saveProfile(this, profile);
            getProfileStoreInstance().saveProfileList(this);
            // Saving the profile, the profile list and the active choice in this order leaves the
            // store consistent before LaunchVPN reads the UUID.
            ProfileStore.setActiveProfile(this, profile);

            return profile;

        } catch (Exception err) {
            Toast.makeText(this, err.getMessage(), Toast.LENGTH_SHORT).show();
            return null;
        }

    }

    /**
     * Each resume refreshes the version label, resumes an update already in progress, requests the
     * expiry date, rebuilds the tweak controls and fetches settings quietly. It then shows the
     * cached expiry date and registers the state and byte-count listeners.
     */
    @Override
    public void onResume() {
        super.onResume();

        TextView versionText = findViewById
                (R.id.servertextVersion);
        versionText.setText(StringTable.
                decode(-17007579312607L) + getVersionString());

        // appUpdateManager is created in onCreate's checkAppUpdate, so this branch runs only after
        // that. An update already started in immediate mode is relaunched here when the user
        // returns, with the same request code 65.
        if (appUpdateManager != null) {
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                    new OnSuccessListener<AppUpdateInfo>() {
                        @Override
                        public void onSuccess(AppUpdateInfo appUpdateInfo) {
                            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                                    && appUpdateInfo
                                    .isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                try {

                                    appUpdateManager.startUpdateFlowForResult(
                                            appUpdateInfo,
                                            AppUpdateType.IMMEDIATE,
                                            Main.this,
                                            65);

                                } catch (IntentSender.SendIntentException e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }

        refreshExpiry();
        boolean showCustomTweaks = prefs.getBoolean(StringTable.decode(-17046234018271L), false);
        setupCustomTweaks(showCustomTweaks);
        fetchRemoteConfig(true);

        // The cached expiry is shown at once while the request that refreshExpiry sent is still in
        // flight; the response overwrites it when it arrives.
        String tempExpiryDate = prefs.getString(StringTable.decode(-17093478658527L),
                StringTable.decode(-17132133364191L));
        if (!tempExpiryDate.isEmpty()) {
            TextView expiryDate = (TextView) findViewById(R.id.showExpiryDate);
            expiryDate.setText(prefs.getString(StringTable.decode(-17136428331487L),
                    StringTable.decode(-17175083037151L)));

        }

        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);

        clearTempFiles();

    }

    // Downloads the settings and stores them when their version is newer
    public final void fetchRemoteConfig(final boolean quiet) {

        // Each call makes its own queue and stops it after its single response or error. quiet
        // hides the "already current" toast and error toasts, but the update toast shows whenever
        // a newer version is saved.
        final RequestQueue requestQueue = Volley
                .newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(

                StringTable
                        .decode(-46256306598367L),

                new Response.Listener<String>() {

                    @Override
                    public void onResponse(
                            String response) {
                        if (response == null) {
                            return;
                        }
                        if (!response.isEmpty()) {
                            try {
                                File newFile = new File(
                                        getFilesDir(),
                                        StringTable.
                                                decode(-7086204858847L));

                                // The response is written to disk raw and decoded here only to
                                // read its version. This matches loadSettingsJson, which decodes
                                // when it reads the file.
                                String decoded = StringCodec.decode(
                                        response);
                                JSONObject forVersion = new JSONObject(
                                        decoded);
                                String onlineVersion = forVersion
                                        .getString(StringTable
                                                .decode(-7133449499103L));
                                // If the local settings cannot be loaded, loadSettingsJson returns
                                // null and getString throws. The download is then never saved, and
                                // the error shows only when not quiet.
                                boolean newVersion = compareVersions(
                                        onlineVersion,
                                        loadSettingsJson().
                                                getString(
                                                        StringTable
                                                                .decode(-7167809237471L)));
                                if (newVersion) {
                                    OutputStream out = new FileOutputStream(
                                            newFile);

                                    out.write(response.getBytes());
                                    out.flush();
                                    out.close();
                                    showToast(StringTable
                                            .decode(-7202168975839L));

                                    TextView versionText = findViewById(
                                            R.id.servertextVersion);
                                    versionText
                                            .setText(StringTable
                                                    .decode(-7283773354463L)
                                                    + getVersionString());
                                    // Spinners are rebuilt from the new file, which replaces their
                                    // lists and adapters and restores the stored positions.
                                    setupSpinners();
                                } else if (!quiet) {
                                    showToast(StringTable
                                            .decode(-7322428060127L));
                                }
                            } catch (Exception e) {
                                if (!quiet) {
                                    showToast(e.getMessage());
                                }
                            }
                        }
                        clearTempFiles();

                        requestQueue.getCache().clear();
                        requestQueue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        clearTempFiles();

                        requestQueue.getCache().clear();
                        requestQueue.stop();
                    }
                });

        requestQueue.add(stringRequest);
    }

    @Override
    public void onStop() {

        super.onStop();

        clearTempFiles();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item is reported as handled, and none triggers an action.
        item.getItemId();
        return true;
    }

    /**
     * Connect needs both stored credentials to be non-empty, otherwise it only shows a toast.
     * Disconnect stops InjectorService, asks OpenVPNService to stop with stopVPN(true), ignores
     * remote errors and re-enables the controls.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.connect) {
            String userName = prefs
                    .getString(StringTable
                            .decode(-16118521082335L), StringTable
                            .decode(-16165765722591L));
            String password = prefs
                    .getString(StringTable
                            .decode(-16170060689887L), StringTable
                            .decode(-16217305330143L));
            boolean hasUser = !userName.isEmpty();
            boolean hasPassword = !password.isEmpty();

            if (hasUser && hasPassword) {
                prefs
                        .getBoolean(StringTable
                                        .decode(-16221600297439L),
                                false);
                // Same steps as the list row's connect: build the config and start the injector,
                // lock the controls, request the expiry date and mark the VPN as started.
                startSelectedVpn();
                onVpnPrepared();
                disableControls();
                refreshExpiry();
                vpnStarted = true;

            } else {
                String message = StringTable
                        .decode(-16260255003103L);
                showToast(message);
            }
        } else if (id == R.id.disconnect) {
            stopVpnService();
            if (vpnService != null) {
                try {
                    vpnService.stopVPN(true);
                } catch (RemoteException e1) {
                }

            }
            vpnStarted = false;
            enableControls();
        }
    }

    @Override
    public void onDestroy() {

        // Both service connections are unbound before super.onDestroy. The state listener is
        // removed after it.
        unbindInjectorService();
        unbindService(vpnServiceConnection);
        super.onDestroy();
        VpnStatus.removeStateListener(this);
    }

    /**
     * Builds a fingerprint from Build.SERIAL, then the length modulo 5 of BOARD, BRAND, DEVICE,
     * MANUFACTURER, MODEL and PRODUCT in that order, then HARDWARE. Each modulo adds one digit
     * from 0 to 4; for example, a six-letter BRAND adds 1. The hex digest of that string is
     * returned uppercased.
     */
    public static String deviceId() {
        StringBuffer token = new StringBuffer();
        token.append(
                new StringBuffer()
                        .append(
                                new StringBuffer()
                                        .append(
                                                new StringBuffer()
                                                        .append(
                                                                new StringBuffer()
                                                                        .append(
                                                                                new StringBuffer()
                                                                                        .append(
                                                                                                new StringBuffer()
                                                                                                        .append(
                                                                                                                Build.SERIAL)
                                                                                                        .append(
                                                                                                                Build.BOARD
                                                                                                                        .length()
                                                                                                                        % 5)
                                                                                                        .toString())
                                                                                        .append(
                                                                                                Build.BRAND
                                                                                                        .length()
                                                                                                        % 5)
                                                                                        .toString())
                                                                        .append(
                                                                                Build.DEVICE
                                                                                        .length()
                                                                                        % 5)
                                                                        .toString())
                                                        .append(
                                                                Build.MANUFACTURER
                                                                        .length()
                                                                        % 5)
                                                        .toString())
                                        .append(Build.MODEL.length() % 5)
                                        .toString())
                        .append(Build.PRODUCT.length() % 5)
                        .toString())
                .append(Build.HARDWARE);
        // The digest only contains 0 to 9 and a to f, so the uppercase result does not depend on
        // the default locale. A null digest makes toUpperCase throw.
        return hexDigest(
                token.toString()).toUpperCase(
                Locale.getDefault());
    }


    @Override
    public void onPause() {
        super.onPause();
        // Temporary files are also cleared on pause, so they are removed whenever the screen
        // leaves the foreground.
        clearTempFiles();
    }

}
