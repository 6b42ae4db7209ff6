/*
 * Shows a list of JSON objects in a spinner using vpn_list_item rows, both closed and dropped
 * down. The default toString text of each row is replaced with the value of the object's name key.
 * Subclasses change only nameOf to transform that label.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mydns.bd.tunnel.R;

import org.json.JSONObject;

import java.util.List;

/** The custom tweak spinner's adapter: each tweak shown by its name as stored. */
public class CustomNetworkAdapter extends ArrayAdapter<JSONObject> {

    public CustomNetworkAdapter(Context context, List<JSONObject> items) {
        super(context, R.layout.vpn_list_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super builds or recycles the row and then its text is replaced, so the row layout's root
        // must be a TextView for the cast in showName.
        return showName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName(super.getDropDownView(position, convertView, parent), position);
    }

    private View showName(View view, int position) {
        ((TextView) view).setText(nameOf(getItem(position)));
        return view;
    }

    protected String nameOf(JSONObject item) {
        // The id is in StringTable's name group and resolves to "-22410648170975". optString gives
        // an empty string when that key is missing, so such an object shows a blank row.
        return item.optString(StringTable.decode(-14765606384095L));
    }
}
