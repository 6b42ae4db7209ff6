/*
 * Shows the same JSON list as CustomNetworkAdapter, except that each stored name is Base64 text
 * decoded with StringCodec before display.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;

/** The payload spinner's adapter: each payload shown by its decoded name. */
public class PayloadAdapter extends CustomNetworkAdapter {

    public PayloadAdapter(Context context, List<JSONObject> payloads) {
        super(context, payloads);
    }

    @Override
    protected String nameOf(JSONObject payload) {
        // A stored name that is not valid Base64 makes Base64.decode throw
        // IllegalArgumentException while the row is drawn.
        return StringCodec.decode(super.nameOf(payload));
    }
}
