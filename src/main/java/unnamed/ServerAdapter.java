/*
 * Shows a list of server name strings in vpn_list_item rows, each row showing the ArrayAdapter's
 * default text for its string.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.mydns.bd.tunnel.R;

import java.util.List;

/** The server spinner's adapter: the names of the servers of the chosen payload. */
public class ServerAdapter extends ArrayAdapter<String> {

    public ServerAdapter(Context context, List<String> serverNames) {
        super(context, R.layout.vpn_list_item, serverNames);
    }
}
