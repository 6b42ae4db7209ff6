/*
 * When used as an uncaught exception handler, it writes the throwable's full stack trace to
 * crash.txt in the app's private files folder. It then passes the same thread and throwable on to
 * the handler that was the default when this object was constructed. A failed write is ignored, so
 * the chained handler still runs.
 */
package unnamed;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/** Writes the stack trace of an uncaught exception to a file, then hands it to the previous handler. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String CRASH_FILE = "crash.txt";

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        // The application context stays valid after the activity that crashed is gone.
        this.context = context.getApplicationContext();
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        // MODE_PRIVATE replaces the file, so only the latest crash is kept.
        try (FileOutputStream out = context.openFileOutput(CRASH_FILE, Context.MODE_PRIVATE)) {
            out.write(trace.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // nothing more can be done while crashing
        }
        // With no previous handler the method simply returns after writing the file; otherwise
        // that handler's own crash handling still runs.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
