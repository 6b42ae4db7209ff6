/*
 * Keeps the tunnel's settings in the private preferences file "tunnel_config", one key per
 * setting, behind a process-wide singleton. Every setter writes through at once with apply, so a
 * getter called later in the same process sees the new value before it reaches disk. A getter
 * returns an empty string or false when nothing was stored. Several settings have only a setter
 * here.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** The tunnel's settings, chosen by the main screen and read by the tunnel service. */
public class ConfigBuilder {

    /**
     * Stored values live under these keys; renaming one leaves values stored under the old key
     * unread.
     */
    private static final String REMOTE_HOST = "remote_host";
    private static final String REMOTE_PORT = "remote_port";
    private static final String SERVER_KEY = "server_key";
    private static final String SERVER_TOKEN = "server_token";
    private static final String PROXY_MODE = "proxy_mode";
    private static final String PROXY_ENABLED = "proxy_enabled";
    private static final String PROXY_HOST = "proxy_host";
    private static final String PROXY_PORT = "proxy_port";
    private static final String PAYLOAD = "payload";
    private static final String SNI_MODE = "sni_mode";
    private static final String SNI_HOST = "sni_host";
    private static final String TOKEN_ENABLED = "token_enabled";
    private static final String CUSTOM_PAYLOAD = "custom_payload";
    private static final String CUSTOM_HOST = "custom_host";
    private static final String CONFIG = "config";

    /**
     * Cached instance, replaced only when a different application context is passed.
     */
    private static ConfigBuilder instance;

    private final Context context;
    private final SharedPreferences prefs;

    private ConfigBuilder(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("tunnel_config", Context.MODE_PRIVATE);
    }

    public static synchronized ConfigBuilder getInstance(Context context) {
        // Holding the application context rather than the caller's keeps no activity referenced
        // from the static field.
        Context application = context.getApplicationContext();
        // The application context is normally the same object on every call, so one instance is
        // built per process.
        if (instance == null || instance.context != application) {
            instance = new ConfigBuilder(application);
        }
        return instance;
    }

    public void setRemoteHost(String host) {
        // apply updates the in-memory map at once and writes to disk in the background, with no
        // result or error reported.
        prefs.edit().putString(REMOTE_HOST, host).apply();
    }

    public String getRemoteHost() {
        // Empty string when the host was never set.
        return prefs.getString(REMOTE_HOST, "");
    }

    /**
     * The port is kept as text; nothing here checks that it is numeric.
     */
    public void setRemotePort(String port) {
        prefs.edit().putString(REMOTE_PORT, port).apply();
    }

    public String getRemotePort() {
        return prefs.getString(REMOTE_PORT, "");
    }

    public void setServerKey(String key) {
        prefs.edit().putString(SERVER_KEY, key).apply();
    }

    public void setServerToken(String token) {
        prefs.edit().putString(SERVER_TOKEN, token).apply();
    }

    /**
     * The only setting stored as an int; the rest are strings or booleans.
     */
    public void setProxyMode(int mode) {
        prefs.edit().putInt(PROXY_MODE, mode).apply();
    }

    public void setProxyEnabled(boolean enabled) {
        prefs.edit().putBoolean(PROXY_ENABLED, enabled).apply();
    }

    public boolean isProxyEnabled() {
        // Defaults to false, so the proxy stays off until it is enabled.
        return prefs.getBoolean(PROXY_ENABLED, false);
    }

    public void setProxyHost(String host) {
        prefs.edit().putString(PROXY_HOST, host).apply();
    }

    public String getProxyHost() {
        // Empty string when the proxy host was never set, whether or not the proxy is enabled.
        return prefs.getString(PROXY_HOST, "");
    }

    public void setProxyPort(String port) {
        prefs.edit().putString(PROXY_PORT, port).apply();
    }

    public String getProxyPort() {
        // Returned as text, as it was stored; an unset port gives an empty string.
        return prefs.getString(PROXY_PORT, "");
    }

    public void setPayload(String payload) {
        prefs.edit().putString(PAYLOAD, payload).apply();
    }

    public void setSniMode(String mode) {
        prefs.edit().putString(SNI_MODE, mode).apply();
    }

    public void setSniHost(String host) {
        prefs.edit().putString(SNI_HOST, host).apply();
    }

    public void setTokenEnabled(boolean enabled) {
        prefs.edit().putBoolean(TOKEN_ENABLED, enabled).apply();
    }

    public void setCustomPayload(String payload) {
        prefs.edit().putString(CUSTOM_PAYLOAD, payload).apply();
    }

    public String getCustomPayload() {
        // Empty string when no custom payload was stored.
        return prefs.getString(CUSTOM_PAYLOAD, "");
    }

    public void setCustomHost(String host) {
        prefs.edit().putString(CUSTOM_HOST, host).apply();
    }

    public void setConfig(String config) {
        prefs.edit().putString(CONFIG, config).apply();
    }

    public String getConfig() {
        // Empty string until setConfig has stored a config.
        return prefs.getString(CONFIG, "");
    }
}
