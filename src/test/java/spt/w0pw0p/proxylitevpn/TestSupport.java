package spt.w0pw0p.proxylitevpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import spt.w0pw0p.vpnmod.utils.FileHelper;

/** Starts the app behind its first launch, with a config whose server is this machine; ends its activities after each test. */
abstract class TestSupport {
    /**
     * Static, so every test class built on this one shares it; only activities started through
     * launch are recorded, so only those get torn down after a test.
     */
    private static final ArrayList<ActivityController<wVPNActivity>> launched = new ArrayList<>();

    /** System.exit ends the test JVM: the app's restart and exit throw instead (the test runner's own exit stays). */
    static void blockExit() {
        // Both permission checks are overridden to allow everything, so installing this manager
        // changes nothing but exit; on Java 18 and later setSecurityManager throws
        // UnsupportedOperationException unless the JVM runs with -Djava.security.manager=allow.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Walks the whole current stack and refuses the exit only if some frame's class
                // name starts with wVPNActivity's name, which also matches its nested and
                // anonymous classes such as wVPNActivity$1; any other caller exits normally.
                for (StackTraceElement caller : Thread.currentThread().getStackTrace())
                    if (caller.getClassName().startsWith(wVPNActivity.class.getName()))
                        throw new SecurityException("exit " + status);
            }
        });
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lays the files of a first launch, then the given config (null keeps the shipped one). */
    static void installConfig(String config) throws Exception {
        // Extracts the raw proxyliteupdate resource into proxyliteupdate.w0p as a first launch
        // would; the test fails at once if the helper reports false.
        assertTrue(FileHelper.getHelper().extractServersFromRawRes(app(), R.raw.proxyliteupdate, "proxyliteupdate.w0p"));
        // Written after the extraction, so the given text is what wConfig.w0p holds;
        // FileOutputStream truncates an existing file rather than appending to it.
        if (config != null)
            try (FileOutputStream out = new FileOutputStream(new File(app().getFilesDir(), "wConfig.w0p"))) {
                out.write(config.getBytes("UTF-8"));
            }
    }

    /** A config of two local servers (Premium, VIP), a direct network and one through a proxy on proxyPort. */
    static String localConfig(boolean categories, int proxyPort) {
        // Built by concatenation, so both arguments go in unquoted: localConfig(true, 8080) yields
        // "Categories": true and "ProxyPort": 8080. The \\n in the Java source becomes a \n escape
        // in the JSON, so Config parses to the three lines client, dev tun and auth-user-pass.
        return "{\"Version\": 20180518, \"Changelogs\": \"<b>Local</b> servers\","
                + "\"GuiOptions\": {\"Categories\": " + categories + ", \"Flags\": true},"
                + "\"Servers\": [{\"Name\": \"Local 1\", \"DomainOrIP\": \"127.0.0.1\", \"Category\": 0, \"Flag\": \"flag_sg\"},"
                + "{\"Name\": \"Local VIP\", \"DomainOrIP\": \"127.0.0.1\", \"Category\": 1, \"Flag\": \"flag_us\", \"Torrent\": true}],"
                + "\"Payloads\": [{\"Name\": \"Direct\", \"Format\": 0, \"ShowText\": false, \"Text\": \"\", \"ProxyHost\": \"\"},"
                + "{\"Name\": \"Proxy\", \"Format\": 1, \"ShowText\": true, \"Text\": \"Through the local proxy\", \"ProxyHost\": \"127.0.0.1\", \"ProxyPort\": " + proxyPort + ", \"Header\": \"X-Online-Host: local\"}],"
                + "\"Config\": \"client\\ndev tun\\nauth-user-pass\\n\"}";
    }

    static wVPNActivity launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // returning; the controller is kept so destroyActivities can end it.
        ActivityController<wVPNActivity> controller = Robolectric.buildActivity(wVPNActivity.class).setup();
        launched.add(controller);
        // Runs 200 ms of main-looper time so that work the activity posted during startup has run
        // before the test inspects it.
        idle(Duration.ofMillis(200));
        return controller.get();
    }

    /** Ends the test's activities, which leave the VPN status listeners as they would on the phone. */
    @After
    public void destroyActivities() {
        // Ends each recorded activity in the order a device uses, pause then stop then destroy;
        // clearing the list afterwards keeps the next test from ending them a second time.
        for (ActivityController<wVPNActivity> controller : launched)
            controller.pause().stop().destroy();
        launched.clear();
    }

    static void idle(Duration duration) {
        // Runs every main-looper task due within the duration and advances the looper clock by
        // that amount, without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper until the condition holds (background tasks post their answers to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds, each a 25 ms real sleep followed by 25 ms of looper time, so about
        // 10 s of wall time and 10 s of looper clock; the real sleep gives background threads time
        // to post their results.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle(Duration.ofMillis(25));
        }
        // Checked once more after the loop, so a condition that turned true in the last round
        // passes and one still false fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }
}
