/*
 * End-to-end connection tests. A VpnServer runs in the test JVM on a free local port with a
 * one-account file, and network 1 of the local config uses it. An OpenVPNService is created under
 * Robolectric and registered as the result of binding, so the activity drives that same instance.
 * connectAs fills in the credentials and taps the main button, and startVpn then does the host's
 * share. The tests cover a successful connection with graph, logs and disconnect, a rejected
 * password, and the checks that refuse to connect.
 */
package spt.w0pw0p.proxylitevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.LineChart;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.time.Duration;

import spt.w0pw0p.vpnlib.LaunchVPN;
import spt.w0pw0p.vpnlib.VpnServer;
import spt.w0pw0p.vpnlib.core.OpenVPNService;
import spt.w0pw0p.vpnmod.views.EasyFlipView;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends TestSupport {
    private static int port;
    private OpenVPNService service;
    private wVPNActivity activity;
    private Button mainButton;

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.blockExit();
        File accounts = File.createTempFile("accounts", ".txt");
        // A ServerSocket bound to port 0 gets a free port. The block closes it right away, so
        // VpnServer can bind the same port.
        try (FileWriter writer = new FileWriter(accounts); ServerSocket free = new ServerSocket(0)) {
            writer.write("alice:secret\n");
            port = free.getLocalPort();
        }
        // The server runs on a daemon thread, so it neither blocks class setup nor keeps the JVM
        // alive after the tests.
        Thread server = new Thread(() -> {
            try {
                VpnServer.main(new String[]{String.valueOf(port), accounts.getPath()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.setDaemon(true);
        server.start();
    }

    /** Starts the app on the network through the server stand-in, with the VPN service ready for binding. */
    @Before
    public void startOnLocalServer() throws Exception {
        TestSupport.installConfig(TestSupport.localConfig(false, port));
        // Saved before launch, so the activity starts on network 1.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putInt("networkChoice", 1).commit();
        // The service is created and its binder registered before launch. When the activity binds
        // to OpenVPNService, it receives this instance, which the test can then inspect and drive.
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        shadowOf(TestSupport.app()).setComponentNameAndServiceForBindService(new ComponentName(TestSupport.app(), OpenVPNService.class), service.onBind(new Intent(OpenVPNService.START_SERVICE)));
        activity = TestSupport.launch();
        mainButton = activity.findViewById(R.id.btnMain);
    }

    private void connectAs(String username, String password) {
        ((EditText) activity.findViewById(R.id.etUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        mainButton.performClick();
    }

    /** Does the host's part: continues past the network's text, runs the VPN intent, gives the VPN consent and starts the service it asks for. */
    private void startVpn() throws Exception {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The VPN intent is not started at once when the dialog closes, so the test polls for it.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // LaunchVPN is built from the recorded intent, so it sees the extras the app sent.
        LaunchVPN launch = Robolectric.buildActivity(LaunchVPN.class, shadowOf(activity).getNextStartedActivity()).create().get();
        shadowOf(launch).receiveResult(shadowOf(launch).getNextStartedActivity(), Activity.RESULT_OK, null); // VPN consent given
        Intent start; // the binding of the activity is recorded first
        // Started services are drained until the one carrying EXTRA_NAME. getNextStartedService
        // returns null once the queue is empty, so this loop throws if that start never arrives.
        do start = shadowOf(TestSupport.app()).getNextStartedService(); while (!start.hasExtra(LaunchVPN.EXTRA_NAME));
        // Robolectric does not run started services by itself, so the start command is delivered
        // by hand with startId 1.
        service.onStartCommand(start, 0, 1);
    }

    private String latestDialogText() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void connectsThroughTheProxyShowsTheGraphLogsAndDisconnects() throws Exception {
        connectAs("alice", "secret");
        startVpn();
        // The connection finishes on other threads, so success is seen through the toast that
        // waitFor polls for.
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Connected successfully"));
        EasyFlipView flip = activity.findViewById(R.id.efvBannerGraph);
        assertEquals("DISCONNECT", mainButton.getText().toString());
        // Once connected, the view flips to the front side and the chart holds data; disconnecting
        // flips it back.
        assertTrue(flip.isFrontSide());
        assertNotNull(((LineChart) activity.findViewById(R.id.chart)).getData());

        activity.findViewById(R.id.bb_menu_logs).performClick();
        TestSupport.idle(Duration.ofMillis(500));
        // The log tab's dialog items include the line reporting the connection.
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().toString().contains("Connected to 127.0.0.1:1194"));

        mainButton.performClick();
        TestSupport.waitFor(flip::isBackSide);
        assertEquals("CONNECT", mainButton.getText().toString());
        assertFalse(service.isRunning());
    }

    @Test
    public void wrongPasswordFailsAuthentication() throws Exception {
        connectAs("alice", "wrong");
        startVpn();
        // A rejected login both shows a toast and returns the button to CONNECT.
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Authentication failed"));
        TestSupport.waitFor(() -> "CONNECT".equals(mainButton.getText().toString()));
    }

    @Test
    public void helperRefusesMissingDetailsNetworkSniffersAndBadHosts() throws Exception {
        // An empty password is refused by a dialog before any network check.
        connectAs("alice", "");
        assertTrue(latestDialogText().startsWith("Please check authentication details"));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the app refuses with its own dialog. The saved NetworkInfo is put
        // back so that the later steps have a network again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        connectAs("alice", "secret");
        assertEquals("No internet connection detected", latestDialogText());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // The spinner hands out the item object itself, so blanking its host changes what the next
        // connect uses.
        activity.serverSpinner1.getSelectedItemDetails().DomainOrIP = "";
        connectAs("alice", "secret");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.waitFor(() -> latestDialogText().startsWith("There is an error on your host"));

        // Installing a package that the app treats as a network monitor makes the connection be
        // refused with a toast, after the network dialog is confirmed.
        PackageInfo sniffer = new PackageInfo();
        sniffer.packageName = "app.greyshirts.sslcapture";
        sniffer.applicationInfo = new ApplicationInfo();
        sniffer.applicationInfo.packageName = sniffer.packageName;
        shadowOf(activity.getPackageManager()).installPackage(sniffer);
        connectAs("alice", "secret");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("We have detected that you are using network monitoring apps"));
    }
}
