/*
 * Wraps one server's JSON object in a final field, with no copying or checks.
 */
package unnamed;

import org.json.JSONObject;

/** One server of the settings. */
public class ServerItem {

    public final JSONObject server;

    public ServerItem(JSONObject server) {
        this.server = server;
    }
}
