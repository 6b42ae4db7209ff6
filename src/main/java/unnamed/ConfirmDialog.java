/*
 * Builds a title-less Dialog from the confirm_dialog layout and fills in its picture, title,
 * message, colours and buttons through chained Builder calls, each of which returns the same
 * Builder. Every setter changes the views at once, so the calls may come in any order before show.
 * Each button runs its listener and then dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mydns.bd.tunnel.R;

/** A dialog with a picture, a title, a message and two buttons, each of which closes it. */
public class ConfirmDialog {

    /**
     * No instances; only the nested Builder is used.
     */
    private ConfirmDialog() {
    }

    public static class Builder {

        private final Context context;
        private final Dialog dialog;

        public Builder(Context context) {
            this.context = context;
            dialog = new Dialog(context);
            // Must come before setContentView, because Android refuses a window feature requested
            // after the content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.confirm_dialog);
        }

        public Builder setRawResource(int rawId) {
            ((ImageView) dialog.findViewById(R.id.confirm_image)).setImageResource(rawId);
            return this;
        }

        public Builder setTitle(String title) {
            ((TextView) dialog.findViewById(R.id.confirm_title)).setText(title);
            return this;
        }

        public Builder setMessage(String message) {
            ((TextView) dialog.findViewById(R.id.confirm_message)).setText(message);
            return this;
        }

        /**
         * colorRes must be a colour resource id, not a colour value, because it is looked up with
         * ContextCompat.getColor.
         */
        public Builder setTitleColor(int colorRes) {
            ((TextView) dialog.findViewById(R.id.confirm_title))
                    .setTextColor(ContextCompat.getColor(context, colorRes));
            return this;
        }

        public Builder setMessageColor(int colorRes) {
            ((TextView) dialog.findViewById(R.id.confirm_message))
                    .setTextColor(ContextCompat.getColor(context, colorRes));
            return this;
        }

        /**
         * With false, Back and taps outside do not close the dialog, so only the buttons do.
         */
        public Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        /**
         * Both buttons go through setButton and differ only in the view id they fill.
         */
        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            return setButton(R.id.confirm_positive, text, listener);
        }

        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            return setButton(R.id.confirm_negative, text, listener);
        }

        private Builder setButton(int id, String text, final View.OnClickListener listener) {
            Button button = (Button) dialog.findViewById(id);
            button.setText(text);
            button.setOnClickListener(view -> {
                // The listener runs before dismiss, so it can still read the dialog's views. The
                // listener must not be null, or the click throws here.
                listener.onClick(view);
                dialog.dismiss();
            });
            return this;
        }

        /**
         * Returns the shown Dialog so the caller can dismiss it without a button.
         */
        public Dialog show() {
            dialog.show();
            return dialog;
        }
    }
}
