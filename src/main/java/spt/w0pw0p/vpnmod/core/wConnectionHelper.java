/*
 * Prepares a VPN connection in the background and reports the outcome to a callback on the main
 * thread. The task checks for installed packet-capture apps first, then torrent clients, then
 * resolves the server host. Only after that does it build the profile config and save it under one
 * fixed profile name. The config is made of the stored config's Config text, extra lines, a remote
 * line, proxy lines and hidden lines. The caller receives a status code, the launch intent (set
 * only with status 0) and the capture apps found.
 */
package spt.w0pw0p.vpnmod.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.util.ArrayList;

import spt.w0pw0p.vpnlib.LaunchVPN;
import spt.w0pw0p.vpnlib.VpnProfile;
import spt.w0pw0p.vpnlib.core.ProfileManager;
import spt.w0pw0p.vpnmod.objects.PayloadNew;
import spt.w0pw0p.vpnmod.objects.ServerWithID;
import spt.w0pw0p.vpnmod.objects.Sniffer;
import spt.w0pw0p.vpnmod.utils.Utils;

public class wConnectionHelper {
    /**
     * Package names looked up through PackageManager; if any one is installed, the connection
     * stops with status 2.
     */
    static final String[] SNIFFERS = {"app.greyshirts.sslcapture", "com.minhui.networkcapture", "jp.co.taosoftware.android.packetcapture", "com.emanuelef.remote_capture", "com.guoshi.httpcanary"};
    /**
     * If any of these packages is installed, servers not marked Torrent are refused with status 1.
     */
    static final String[] TORRENT_CLIENTS = {"com.bittorrent.client", "com.utorrent.client", "com.delphicoder.flud", "org.proninyaroslav.libretorrent", "com.biglybt.android.client"};
    /**
     * The launch intent names the profile by this same string, so the saved profile and the intent
     * always match.
     */
    static final String PROFILE_NAME = "wVPN";

    public interface wHelperResponse {
        /**
         * wHelperAsync always passes a null proxyIntent; vpnIntent is non-null only with status 0.
         */
        void onFinished(int status, Intent vpnIntent, Intent proxyIntent, ArrayList<Sniffer> sniffers);
    }

    /**
     * Builds and saves the VPN profile for the server and payload, then answers: 2 with the packet-capture apps found,
     * 1 when a torrent client is installed and the server is no torrent server, 3 when the host is empty or unknown,
     * else 0 with the intent that starts the VPN.
     */
    public static class wHelperAsync extends AsyncTask<Void, Void, Integer> {
        private final Context context;
        private final String extraConfig, hiddenConfig;
        private final ServerWithID server;
        private final int port;
        private final PayloadNew payload;
        private final wHelperResponse response;
        /**
         * Filled in the background and handed to the callback; it is non-empty only when the
         * status is 2.
         */
        private final ArrayList<Sniffer> sniffers = new ArrayList<>();
        private Intent vpnIntent;

        public wHelperAsync(Context context, String extraConfig, ServerWithID server, int port, PayloadNew payload, wHelperResponse response, String hiddenConfig) {
            // Keeps the application context, so the running task holds no activity.
            this.context = context.getApplicationContext();
            this.extraConfig = extraConfig;
            this.server = server;
            this.port = port;
            this.payload = payload;
            this.response = response;
            this.hiddenConfig = hiddenConfig;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Capture apps are checked first, so their presence wins over every other outcome.
            sniffers.addAll(installed(SNIFFERS));
            if (!sniffers.isEmpty())
                return 2;
            // Torrent servers skip this check; for example, a server with Torrent false gives 1
            // when any listed client is installed.
            if (!server.Torrent && !installed(TORRENT_CLIENTS).isEmpty())
                return 1;
            try {
                if (server.DomainOrIP == null || server.DomainOrIP.trim().isEmpty())
                    return 3;
                // Resolves the host only to fail early: an unknown host throws and ends in the
                // catch as 3, and the address found is not used.
                InetAddress.getByName(server.DomainOrIP);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                VpnProfile profile = new VpnProfile(PROFILE_NAME);
                // The order is the stored base config, extraConfig, a line such as "remote myhost
                // 443", the proxy lines, then hiddenConfig. extraConfig must end with a newline,
                // or the remote line joins its last line. A missing stored config or Config key
                // throws, which gives 3.
                profile.mConfig = new ObjectMapper().readTree(Utils.getStoredConfig(context)).get("Config").asText()
                        + extraConfig + "remote " + server.DomainOrIP + " " + port + "\n" + proxyConfig(preferences) + hiddenConfig;
                // Credentials come from the default preferences and are empty strings when unset.
                profile.mUsername = preferences.getString("userName", "");
                profile.mPassword = preferences.getString("passWord", "");
                ProfileManager.getInstance(context).addProfile(profile);
                vpnIntent = new Intent(context, LaunchVPN.class).putExtra(LaunchVPN.EXTRA_NAME, PROFILE_NAME);
                return 0;
            } catch (Exception e) {
                // Any failure in the lookup, the stored-config parse or the profile save reports
                // 3, with no intent.
                return 3;
            }
        }

        /** The payload's proxy lines; the custom payload ("host:port" in the preferences) when it is on. */
        private String proxyConfig(SharedPreferences preferences) {
            if (preferences.getBoolean("useCustom", false)) {
                // Exactly one colon is needed: "myproxy:8080" gives "http-proxy myproxy 8080". An
                // empty value, or one with no colon or extra colons, gives no proxy line and never
                // a header line.
                String[] proxy = preferences.getString("customPayload", "").split(":");
                return proxy.length == 2 ? "http-proxy " + proxy[0] + " " + proxy[1] + "\n" : "";
            }
            // Without a proxy host the payload adds nothing, even if it has a header.
            if (payload.ProxyHost == null || payload.ProxyHost.isEmpty())
                return "";
            String config = "http-proxy " + payload.ProxyHost + " " + payload.ProxyPort + "\n";
            if (payload.Header != null && !payload.Header.isEmpty())
                config += "http-proxy-option CUSTOM-HEADER " + payload.Header + "\n";
            return config;
        }

        /**
         * Returns one Sniffer per installed package, in the given order. The same type also
         * carries the torrent clients, whose list is only checked for being empty.
         */
        private ArrayList<Sniffer> installed(String[] packages) {
            PackageManager packageManager = context.getPackageManager();
            ArrayList<Sniffer> found = new ArrayList<>();
            for (String name : packages)
                try {
                    ApplicationInfo app = packageManager.getApplicationInfo(name, 0);
                    found.add(new Sniffer(name, packageManager.getApplicationLabel(app).toString(), packageManager.getApplicationIcon(app)));
                } catch (PackageManager.NameNotFoundException e) {
                    // not installed
                }
            return found;
        }

        @Override
        protected void onPostExecute(Integer status) {
            // Runs on the main thread after doInBackground; vpnIntent is still null unless the
            // profile was saved.
            response.onFinished(status, vpnIntent, null, sniffers);
        }
    }
}
