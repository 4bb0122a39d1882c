/*
 * Stand-in for the OpenVPN engine's service. The native engine and the phone's tun device can't be had here,
 * so its tunnel is a TCP connection to the profile's remote (through its http-proxy when the profile names one)
 * that sends the username and password and reports the peer's answer through VpnStatus.
 * Its peer is the VpnServer stand-in.
 */
package spt.w0pw0p.vpnlib.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import spt.w0pw0p.vpnlib.LaunchVPN;
import spt.w0pw0p.vpnlib.VpnProfile;

public class OpenVPNService extends VpnService implements Runnable {
    public static final String START_SERVICE = "spt.w0pw0p.vpnlib.START_SERVICE";
    private final IBinder binder = new LocalBinder();
    private volatile Socket socket;
    private VpnProfile profile;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopVPN(false);
        profile = ProfileManager.getInstance(this).getProfileByName(intent.getStringExtra(LaunchVPN.EXTRA_NAME));
        if (profile == null) {
            VpnStatus.updateStateString("NOPROCESS", "No profile to start", ConnectionStatus.LEVEL_NOTCONNECTED);
            return START_NOT_STICKY;
        }
        socket = new Socket();
        new Thread(this, "OpenVPNTunnel").start();
        return START_NOT_STICKY;
    }

    public boolean isRunning() {
        return socket != null;
    }

    /**
     * replaceConnection is ignored here, while the OpenVPN engine passes it on to its management
     * connection.
     */
    public boolean stopVPN(boolean replaceConnection) {
        Socket running = socket;
        socket = null;
        try {
            if (running != null)
                running.close();
        } catch (Exception e) {
            VpnStatus.logInfo(e.toString());
        }
        return running != null;
    }

    @Override
    public void run() {
        Socket tunnel = socket;
        String[] remote = profile.getOption("remote");
        String[] proxy = profile.getOption("http-proxy");
        String[] header = profile.getOption("http-proxy-option");
        String target = remote[1] + ":" + remote[2];
        boolean authFailed = false;
        String reason = "Connection closed";
        try {
            String[] peer = proxy != null ? proxy : remote;
            VpnStatus.updateStateString("CONNECTING", "Connecting to " + peer[1] + ":" + peer[2], ConnectionStatus.LEVEL_START);
            tunnel.connect(new InetSocketAddress(peer[1], Integer.parseInt(peer[2])), 10000);
            OutputStream out = tunnel.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(tunnel.getInputStream(), "UTF-8"));
            if (proxy != null) {
                String extra = header != null ? TextUtils.join(" ", Arrays.copyOfRange(header, 2, header.length)) + "\r\n" : "";
                out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n" + extra + "\r\n").getBytes("UTF-8"));
                String status = in.readLine();
                while (!in.readLine().isEmpty()) ;
                if (!status.matches("HTTP/1\\.[01] 200.*"))
                    throw new IOException("Proxy refused: " + status);
            }
            out.write((profile.mUsername + "\n" + profile.mPassword + "\n").getBytes("UTF-8"));
            String answer = in.readLine();
            if (!"AUTH_OK".equals(answer)) {
                authFailed = true;
                reason = "Authentication failed: " + answer;
                return;
            }
            VpnStatus.updateStateString("CONNECTED", "Connected to " + target, ConnectionStatus.LEVEL_CONNECTED);
            for (String line; (line = in.readLine()) != null; ) {
                out.write("PONG\n".getBytes("UTF-8"));
                VpnStatus.addBytes(line.length() + 1, 5);
            }
        } catch (Exception e) {
            reason = e.toString();
        } finally {
            if (socket == tunnel)
                stopVPN(false);
            if (authFailed)
                VpnStatus.updateStateString("AUTH_FAILED", reason, ConnectionStatus.LEVEL_AUTH_FAILED);
            VpnStatus.updateStateString("NOPROCESS", reason, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }
}
