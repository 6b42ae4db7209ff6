/*
 * All the work happens in the constructor. It appends one ServerItem per entry of Main's settings
 * server array to the given list, keeping what the list already held. It adds nothing when that
 * array is null.
 */
package unnamed;

import de.blinkt.openvpn2.Main;

import org.json.JSONArray;

import java.util.List;

/** Fills a list with the servers of the main screen's settings. */
public class ServerLoader {

    public ServerLoader(Main main, List<ServerItem> servers) {
        JSONArray settingsServers = main.getSettingsServers();
        if (settingsServers == null) {
            return;
        }
        for (int i = 0; i < settingsServers.length(); i++) {
            // optJSONObject gives null for an entry that is not an object, so such an entry
            // becomes a ServerItem holding null.
            servers.add(new ServerItem(settingsServers.optJSONObject(i)));
        }
    }
}
