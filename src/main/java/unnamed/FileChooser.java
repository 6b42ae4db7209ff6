/*
 * Opens a single-file picker rooted at external storage and reports back through the Callback. It
 * calls onResult with the picked file's contents read as UTF-8, or onCancel. The picked flag links
 * the two listeners: once a file is chosen, the dismiss listener no longer reports a cancel for
 * that pick. A read error also ends in onCancel. setCallback must be called before show, because
 * both listeners call the callback without a null check.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Lets the user pick one file and hands its text on; tells when none was picked. */
public class FileChooser {

    public interface Callback {
        void onResult(String result);

        void onCancel();
    }

    private final Context context;
    private Callback callback;
    /**
     * Stays true once set; show does not clear it.
     */
    private boolean picked;

    public FileChooser(Context context) {
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void show() {
        DialogProperties properties = new DialogProperties();
        properties.selection_mode = DialogConfigs.SINGLE_MODE;
        properties.selection_type = DialogConfigs.FILE_SELECT;
        properties.root = Environment.getExternalStorageDirectory();
        FilePickerDialog dialog = new FilePickerDialog(context, properties);
        dialog.setDialogSelectionListener(files -> {
            // An empty selection leaves picked false, so the dismiss listener later reports
            // onCancel.
            if (files.length > 0) {
                picked = true;
                try {
                    // Single mode allows one file, so only the first path is read.
                    callback.onResult(readText(files[0]));
                } catch (IOException e) {
                    // picked is already true here, so this is the only cancel reported for a
                    // failed read.
                    callback.onCancel();
                }
            }
        });
        dialog.setOnDismissListener(d -> {
            if (!picked) {
                callback.onCancel();
            }
        });
        dialog.show();
    }

    private static String readText(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream. Each chunk of up to 4096 bytes is
            // appended, so the file's size is bounded only by memory.
            for (int read; (read = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, read);
            }
            // Decoding only after all bytes are collected keeps a multi-byte character that spans
            // two chunks intact.
            return new String(text.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
