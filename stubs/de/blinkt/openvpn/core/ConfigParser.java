// Stand-in for the VPN engine's config parser (the engine is a native library and is not rebuilt
// here): it reads a config's option lines and inline <blocks>, refuses a config whose block is not
// closed, and makes a new profile for it.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import unnamed.VpnProfile;

public class ConfigParser {

    /** Reads the config's options. */
    public void parseConfig(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String block = null;
        for (String line; (line = lines.readLine()) != null; ) {
            String option = line.trim();
            if (block != null) {
                if (option.equals("</" + block + ">")) {
                    block = null;
                }
            } else if (option.startsWith("<") && option.endsWith(">")) {
                block = option.substring(1, option.length() - 1);
            }
        }
        if (block != null) {
            throw new IOException("<" + block + "> is not closed");
        }
    }

    /** A new profile for the config that was read. */
    public VpnProfile convertProfile() {
        // Returns a blank profile that keeps nothing parseConfig read, unlike the engine's parser,
        // which fills the profile from the options.
        return new VpnProfile();
    }
}
