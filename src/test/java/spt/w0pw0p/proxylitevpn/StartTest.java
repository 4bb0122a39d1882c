/*
 * Robolectric tests of start-up. One covers a first launch with no stored config, which sets up
 * and restarts the app. The other covers a later launch with a config and saved choices in place,
 * which must show them on the main screen.
 */
package spt.w0pw0p.proxylitevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import spt.w0pw0p.vpnmod.utils.FileHelper;
import spt.w0pw0p.vpnmod.views.EasyFlipView;
import spt.w0pw0p.vpnmod.views.NetworkSpinner;
import spt.w0pw0p.vpnmod.views.ServerSpinner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    @BeforeClass
    public static void blockExit() {
        TestSupport.blockExit();
    }

    @Test
    public void firstLaunchExtractsTheShippedConfigAndRestarts() throws Exception {
        try {
            // With no config stored, the activity extracts the shipped one, records its version
            // and schedules an alarm before exiting. The blocked exit may arrive wrapped in
            // another exception, so both the message and the cause are checked.
            Robolectric.buildActivity(wVPNActivity.class).create();
            fail("the first launch goes on without restarting");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e), String.valueOf(e).contains("exit 0") || String.valueOf(e.getCause()).contains("exit 0"));
        }
        Context app = TestSupport.app();
        assertTrue(new File(app.getFilesDir(), "wConfig.w0p").exists());
        assertEquals("20180518", FileHelper.getHelper().readFileFromAppDataFilesDir(app, "serverVersion.txt"));
        // An alarm must be pending once the first launch has exited.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void nextLaunchShowsTheConfigAndTheSavedChoices() throws Exception {
        // No local config is built here; the servers listed below come from what installConfig
        // stores for null.
        TestSupport.installConfig(null);
        // The saved user name and network choice must appear on launch; network 1 is the HTTP
        // proxy.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putString("userName", "alice").putInt("networkChoice", 1).commit();
        wVPNActivity activity = TestSupport.launch();

        ServerSpinner servers = activity.findViewById(R.id.spServers1);
        NetworkSpinner networks = activity.findViewById(R.id.spNetworks);
        assertEquals("Premium SG 1", servers.getAdapter().getItem(0).toString());
        assertEquals("Premium US 1", servers.getAdapter().getItem(1).toString());
        assertEquals("HTTP proxy", networks.getSelectedItemDetails().Name);
        assertEquals("alice", ((EditText) activity.findViewById(R.id.etUsername)).getText().toString());
        assertEquals("CONNECT", ((TextView) activity.findViewById(R.id.btnMain)).getText().toString());
        // The owner label must match the owner, or verifyOwner would have finished the activity.
        assertFalse("the owner check finished the app", activity.isFinishing());
        // Before any connection, the flip view rests on its back side.
        assertTrue(((EasyFlipView) activity.findViewById(R.id.efvBannerGraph)).isBackSide());
        System.out.println("Main screen: servers " + servers.getAdapter().getCount() + " in Premium, first " + servers.getSelectedItemDetails()
                + "; network " + networks.getSelectedItemDetails() + "; user " + ((EditText) activity.findViewById(R.id.etUsername)).getText());
    }
}
