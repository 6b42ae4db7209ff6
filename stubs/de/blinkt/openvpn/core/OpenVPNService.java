// Stand-in for the VPN engine's service (the engine is a native library with a TUN device and is not
// rebuilt here): started for a profile it reports that profile connected; told to stop it reports the
// stopped state and stops. It carries no traffic.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

import com.mydns.bd.tunnel.R;

import java.util.Locale;

import unnamed.StatusInfo;
import unnamed.StringTable;

public class OpenVPNService extends Service {

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            VpnStatus.updateState(StringTable.decode(-6661003096543L), "", 0, StatusInfo.LEVEL_NOTCONNECTED);
            stopSelf();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnStatus.setConnectedVPN(intent.getStringExtra(StringTable.decode(-15590240104927L)));
        VpnStatus.updateState(StringTable.decode(-5690340487647L), "", R.string.state_connected,
                StatusInfo.LEVEL_CONNECTED);
        return START_NOT_STICKY;
    }

    /** A byte count as text: B, kB, MB or GB, and "/s" for a count per second. */
    public static String humanReadableByteCount(long bytes, boolean perSecond, Resources res) {
        String perUnit = perSecond ? "/s" : "";
        if (Math.abs(bytes) < 1024) {
            return bytes + " B" + perUnit;
        }
        int exponent = Math.min(3, (int) (Math.log(Math.abs(bytes)) / Math.log(1024)));
        return String.format(Locale.getDefault(), "%.1f %cB%s",
                bytes / Math.pow(1024, exponent), "kMG".charAt(exponent - 1), perUnit);
    }
}
