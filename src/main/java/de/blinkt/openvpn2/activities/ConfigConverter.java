/*
 * Reads the config file named by the intent's data URI as UTF-8 and parses it with ConfigParser
 * into a VpnProfile. It sets the profile's f to the URI's last path segment and stores the
 * profile. On success the caller gets RESULT_OK and the profile's UUID. If reading fails with an
 * IOException, a toast shows the message and the caller gets RESULT_CANCELED. Either way the
 * activity finishes at once.
 */
package de.blinkt.openvpn2.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.mydns.bd.tunnel.R;

import de.blinkt.openvpn.core.ConfigParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import unnamed.BaseActivity;
import unnamed.ProfileStore;
import unnamed.StringTable;
import unnamed.VpnProfile;

/** Imports a VPN config file into a saved profile and returns the profile's UUID. */
public class ConfigConverter extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        try (Reader reader = new InputStreamReader(open(uri), StandardCharsets.UTF_8)) {
            ConfigParser parser = new ConfigParser();
            parser.parseConfig(reader);
            VpnProfile profile = parser.convertProfile();
            // Set before saving, so the written file already carries it; for a URI ending in
            // /a.ovpn it becomes "a.ovpn".
            profile.f = uri.getLastPathSegment();
            ProfileStore store = ProfileStore.getInstance(this);
            // addProfile only changes the in-memory map. saveProfile writes the profile's own
            // file, and saveProfileList records its UUID. A rebuilt store reads that list and then
            // the files, so the import needs all three steps to be found again.
            store.addProfile(profile);
            ProfileStore.saveProfile(this, profile);
            store.saveProfileList(this);
            // The result key id appears in no StringTable group, so it resolves to its own decimal
            // text; the caller must read the same text.
            setResult(RESULT_OK, new Intent().putExtra(StringTable.decode(-18077026169311L), profile.getUUIDString()));
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.import_failed, e.getMessage()), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED, new Intent());
        }
        finish();
    }

    private InputStream open(Uri uri) throws IOException {
        if ("content".equals(uri.getScheme())) {
            return getContentResolver().openInputStream(uri);
        }
        return new FileInputStream(uri.getPath());
    }
}
