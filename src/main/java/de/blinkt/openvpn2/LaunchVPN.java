/*
 * Loads the saved profile whose UUID arrives in the launching intent, copies two more intent
 * extras into its D and C, saves it, and then asks the system for VPN consent. Both outcomes end
 * in onActivityResult. When consent is already held, that method is called directly with
 * RESULT_OK. Otherwise the consent screen's result arrives there. Only a granted result starts
 * OpenVPNService with the profile's UUID.
 */
package de.blinkt.openvpn2;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;

import unnamed.BaseActivity;
import unnamed.ProfileStore;
import unnamed.StringTable;
import unnamed.VpnProfile;

/** Starts the VPN engine for a profile once the system allows this app a VPN. */
public class LaunchVPN extends BaseActivity {

    /**
     * Request code that ties the consent result back to this activity; onActivityResult ignores
     * any other code.
     */
    private static final int PREPARE_VPN = 70;

    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Precondition: the extra must be a UUID the store holds, because getProfile returns null
        // for an unknown one and the next line would then throw NullPointerException.
        profile = ProfileStore.getProfile(this, intent.getStringExtra(StringTable.decode(-15590240104927L)));
        profile.D = intent.getStringExtra(StringTable.decode(-15869412979167L));
        profile.C = intent.getStringExtra(StringTable.decode(-15908067684831L));
        // Saved before the consent step, so the copied extras persist even if the user refuses.
        ProfileStore.saveProfile(this, profile);
        // prepare returns null when this app already holds VPN consent, and otherwise the intent
        // for the system's consent screen.
        Intent prepare = VpnService.prepare(this);
        if (prepare == null) {
            onActivityResult(PREPARE_VPN, RESULT_OK, null);
        } else {
            startActivityForResult(prepare, PREPARE_VPN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PREPARE_VPN) {
            return;
        }
        if (resultCode == RESULT_OK) {
            // The extra key that looked the profile up in onCreate is reused here to hand its UUID
            // to the service.
            startService(new Intent(this, OpenVPNService.class)
                    .putExtra(StringTable.decode(-15590240104927L), profile.getUUIDString()));
        }
        // Runs after both a grant and a refusal, so this activity never stays on screen.
        finish();
    }
}
