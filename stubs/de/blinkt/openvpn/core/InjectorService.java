// Stand-in for the tunnel ("injector") service of the VPN engine (a native library, not rebuilt here):
// started, it opens a TCP connection to the proxy or the server that ConfigBuilder names, sends the
// custom payload, reads the first reply line and reports the bytes; then it tells its listener that the
// tunnel is ready. It does no TLS and forwards no VPN traffic.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import unnamed.ConfigBuilder;
import unnamed.StatusInfo;
import unnamed.StringTable;

public class InjectorService extends Service {

    private static final int TIMEOUT_MS = 10000;

    /** True while the tunnel is up. */
    public static volatile boolean isRunning;

    /** Told when the tunnel is ready. */
    public interface TunnelListener {
        void onTunnelReady();
    }

    /** The binder that hands out the service. */
    public class LocalBinder extends Binder {
        public InjectorService getService() {
            return InjectorService.this;
        }
    }

    private final LocalBinder binder = new LocalBinder();
    private volatile TunnelListener listener;
    private volatile Socket socket;

    public void setTunnelListener(TunnelListener tunnelListener) {
        listener = tunnelListener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(this::openTunnel).start();
        return START_NOT_STICKY;
    }

    private void openTunnel() {
        ConfigBuilder config = ConfigBuilder.getInstance(this);
        String host = config.getRemoteHost();
        String port = config.getRemotePort();
        if (config.isProxyEnabled()) {
            if (!config.getProxyHost().isEmpty()) {
                host = config.getProxyHost();
            }
            if (!config.getProxyPort().isEmpty()) {
                port = config.getProxyPort();
            }
        }
        Socket connection = new Socket();
        socket = connection;
        try {
            connection.connect(new InetSocketAddress(host, Integer.parseInt(port)), TIMEOUT_MS);
            connection.setSoTimeout(TIMEOUT_MS);
            byte[] payload = config.getCustomPayload().getBytes(StandardCharsets.UTF_8);
            if (payload.length > 0) {
                OutputStream out = connection.getOutputStream();
                out.write(payload);
                out.flush();
            }
            InputStream in = connection.getInputStream();
            long received = 0;
            for (int c; (c = in.read()) != -1; ) {
                received++;
                if (c == '\n') {
                    break;
                }
            }
            if (received == 0) {
                throw new IOException("no reply");
            }
            VpnStatus.updateByteCount(received, payload.length);
            isRunning = true;
            new Handler(Looper.getMainLooper()).post(() -> listener.onTunnelReady());
        } catch (IOException | IllegalArgumentException e) {
            closeTunnel();
            VpnStatus.updateState(StringTable.decode(-6708247736799L), String.valueOf(e.getMessage()), 0,
                    StatusInfo.LEVEL_NOTCONNECTED);
        }
    }

    /** Closes the tunnel. */
    public void closeTunnel() {
        isRunning = false;
        Socket connection = socket;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
