// Stand-in for the VPN engine's status hub (the engine is a native library with a TUN device and is not
// rebuilt here): it keeps the last state, the last connected profile and the byte counts that the two
// service stand-ins report, and tells the listeners on the main thread.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.StatusInfo;
import unnamed.StringTable;

public class VpnStatus {

    /** Listens to the connection state. */
    public interface StateListener {
        void updateState(String state, String logmessage, int resid, StatusInfo level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    /** Listens to the byte counts. */
    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();

    private static String state = StringTable.decode(-6661003096543L);
    private static String logMessage = "";
    private static int stateResId;
    private static StatusInfo level = StatusInfo.LEVEL_NOTCONNECTED;
    private static String connectedUuid;
    private static long lastIn;
    private static long lastOut;

    /** Adds a state listener and tells it the current state. */
    public static synchronized void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
        listener.updateState(state, logMessage, stateResId, level, null);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        if (!byteCountListeners.contains(listener)) {
            byteCountListeners.add(listener);
        }
    }

    /** The text of the last state. */
    public static synchronized String getLastCleanLogMessage(Context context) {
        return state;
    }

    /** The UUID of the profile that was connected last. */
    public static synchronized String getLastConnectedVPNProfile() {
        return connectedUuid;
    }

    public static synchronized void updateState(final String newState, final String message, final int resId,
                                                final StatusInfo newLevel) {
        state = newState;
        logMessage = message;
        stateResId = resId;
        level = newLevel;
        onMainThread(() -> {
            for (StateListener listener : stateListeners) {
                listener.updateState(newState, message, resId, newLevel, null);
            }
        });
    }

    public static synchronized void setConnectedVPN(final String uuid) {
        connectedUuid = uuid;
        onMainThread(() -> {
            for (StateListener listener : stateListeners) {
                listener.setConnectedVPN(uuid);
            }
        });
    }

    public static synchronized void updateByteCount(final long in, final long out) {
        final long diffIn = in - lastIn;
        final long diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        onMainThread(() -> {
            for (ByteCountListener listener : byteCountListeners) {
                listener.updateByteCount(in, out, diffIn, diffOut);
            }
        });
    }

    private static void onMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
