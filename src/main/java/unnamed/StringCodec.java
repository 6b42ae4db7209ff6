/*
 * Turns Base64 text back into the UTF-8 string it encodes; there is no encoding method.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** The settings' data encoding: Base64 text of a UTF-8 string. */
public final class StringCodec {

    private StringCodec() {
    }

    public static String decode(String data) {
        // Base64.DEFAULT accepts line breaks in the input, and invalid Base64 throws
        // IllegalArgumentException.
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
