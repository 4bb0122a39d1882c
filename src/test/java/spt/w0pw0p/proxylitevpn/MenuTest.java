/*
 * Robolectric tests of the bottom menu tabs and what they open: the about grid, account and
 * server-status lookups, update and import, exit and back, and the crash handler. Each test
 * launches the activity on a local config. tap and nextDialog poll ShadowDialog for the dialog
 * that a click or a background lookup produced. The status and duration answers come from an
 * HttpServer on a local port.
 */
package spt.w0pw0p.proxylitevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import spt.w0pw0p.vpnmod.ExceptionHandler;
import spt.w0pw0p.vpnmod.core.wUpdateChecker;
import spt.w0pw0p.vpnmod.utils.FileHelper;
import spt.w0pw0p.vpnmod.views.EasyFlipView;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends TestSupport {
    private wVPNActivity activity;

    @BeforeClass
    public static void blockExit() {
        // The tests catch the blocked exit as an exception whose message is exit 0.
        TestSupport.blockExit();
    }

    @Before
    public void start() throws Exception {
        TestSupport.installConfig(TestSupport.localConfig(false, 0));
        activity = TestSupport.launch();
    }

    private MaterialDialog tap(int tab) {
        activity.findViewById(tab).performClick();
        // Idling half a second lets a dialog opened after the click appear before the latest one
        // is read.
        TestSupport.idle(Duration.ofMillis(500));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for the dialog that follows the latest one. */
    private static MaterialDialog nextDialog() throws InterruptedException {
        Dialog previous = ShadowDialog.getLatestDialog();
        // The comparison is by identity, so it waits for a new dialog instance even when the
        // content repeats.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != previous);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String body(MaterialDialog dialog) {
        return ((TextView) dialog.getCustomView().findViewById(R.id.bodyMessage)).getText().toString();
    }

    @Test
    public void aboutGridButtonsEachRun() {
        MaterialDialog about = tap(R.id.bb_menu_about);
        ViewGroup body = (ViewGroup) about.getCustomView();
        // The about body holds the version text as child 0 and the grid as child 1.
        assertEquals("Version 20180518", ((TextView) body.getChildAt(0)).getText().toString());
        GridView grid = (GridView) body.getChildAt(1);
        // Positions 2 and 3 open message dialogs. Position 1 starts a lookup that, under this
        // config, fails with MalformedURLException. Position 0 opens the Server Updates dialog.
        grid.performItemClick(null, 2, 2);
        assertTrue(body((MaterialDialog) ShadowDialog.getLatestDialog()).contains("Local servers"));
        grid.performItemClick(null, 3, 3);
        assertTrue(body((MaterialDialog) ShadowDialog.getLatestDialog()).contains("Material Dialogs"));
        grid.performItemClick(null, 1, 1);
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().contains("MalformedURLException"));
        grid.performItemClick(null, 0, 0);
        assertEquals("Server Updates", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        // Item 4 starts the on-screen tour. Each hint is the last child added to the content view,
        // and tapping it moves on to the next hint.
        grid.performItemClick(null, 4, 4);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals("Select your preferred server here.", ((TextView) overlay.getChildAt(0)).getText().toString());
        overlay.performClick();
        overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        assertEquals("Select your preferred network here.", ((TextView) overlay.getChildAt(0)).getText().toString());
    }

    @Test
    public void accountAndStatusAnswersReachTheirDialogs() throws Exception {
        // The account tab's lookup fails the same way under this config, before the local server
        // is used.
        assertTrue(tap(R.id.bb_menu_account).getContentView().getText().toString().contains("MalformedURLException"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda read an answer that the test swaps between
        // checks.
        String[] answer = {"{\"Durations\": [{\"premium\": 90060, \"vip\": 0}]}"};
        server.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes("UTF-8");
            // An empty answer becomes a 404; a length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(answer[0].isEmpty() ? 404 : 200, answer[0].isEmpty() ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // The int argument picks the lookup: 2 asks for the duration and 3 for the server
            // status.
            new wUpdateChecker(activity, activity.getObjectMapper(), url, "", activity, 2, true).execute();
            // 90060 is 86400 + 3600 + 60, which is one day, one hour and one minute, so each unit
            // shows 1.
            assertTrue(body(nextDialog()).contains("Days: 1\nHours: 1\nMinutes: 1"));

            answer[0] = "{\"Server Status\": [{\"Name\": \"Local 1\", \"Status\": \"Online\"}]}";
            new wUpdateChecker(activity, activity.getObjectMapper(), url, "", activity, 3, true).execute();
            ListView list = (ListView) nextDialog().getCustomView();
            assertEquals("Local 1: Online", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

            answer[0] = "{\"Server Status\": \"down\"}";
            new wUpdateChecker(activity, activity.getObjectMapper(), url, "", activity, 3, true).execute();
            // A status that is not a list must still give a dialog attached to a window; a null
            // token would crash when the dialog is shown.
            assertNotNull("a dialog without a window token crashes", nextDialog().getWindow().getAttributes().token);

            answer[0] = "";
            // durationDialog is given a dialog before the failing request; the 404 then shows up
            // as a toast.
            activity.durationDialog = new MaterialDialog.Builder(activity).content("Checking duration.").build();
            new wUpdateChecker(activity, activity.getObjectMapper(), url, "", activity, 2, true).execute();
            TestSupport.waitFor(() -> "Request failed with code 404".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The server stops even when an assertion fails, which frees its port.
            server.stop(0);
        }
    }

    @Test
    public void updatesApplyOnlyWhenNewerAndImportAsksForRestart() throws Exception {
        // A version equal to the installed one reports that no updates are available.
        activity.onUpdateResponse(activity.getObjectMapper().readTree("{\"Version\": 20180518}"), "", 0, 0);
        assertEquals("No new updates available.", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

        activity.onUpdateResponse(activity.getObjectMapper().readTree("{\"Version\": 20190101}"), "", 0, 0);
        try {
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        } catch (SecurityException restarted) {
            assertEquals("exit 0", restarted.getMessage());
        }
        // The stored text is the mapper's indented form, not the raw response.
        assertEquals("{\n  \"Version\" : 20190101\n}", FileHelper.getHelper().readFileFromAppDataFilesDir(activity, "wConfig.w0p"));

        File picked = File.createTempFile("picked", ".w0p");
        Files.write(picked.toPath(), "{\"Version\": 20200101}".getBytes("UTF-8"));
        // A file-picker result is imitated with RESULT_PATH. The imported text is stored word for
        // word, and a restart is requested.
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", picked.getPath()));
        assertEquals("Restart is required for updates to take effect.", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertEquals("{\"Version\": 20200101}", FileHelper.getHelper().readFileFromAppDataFilesDir(activity, "wConfig.w0p"));
    }

    @Test
    public void exitAsksFirstBackMinimizesAndButtonsOpenOrFlip() {
        activity.findViewById(R.id.bb_menu_exit).performClick();
        TestSupport.idle(Duration.ofMillis(500));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(Duration.ofMillis(100));
        // The negative button keeps the app running.
        assertFalse(activity.isFinishing());

        // Back does not finish the activity: it shows a toast and starts the home screen, leaving
        // the app in the background.
        activity.onBackPressed();
        assertEquals("ProxyLite VPN will be running on background.\nPlease press Exit button on app to exit.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        activity.findViewById(R.id.fb_button).performClick();
        // The link opens only after a delay, hence the longer idle.
        TestSupport.idle(Duration.ofMillis(1000));
        assertEquals("https://web.facebook.com/groups/example-group/", shadowOf(activity).getNextStartedActivity().getDataString());
        EasyFlipView flip = activity.findViewById(R.id.efvBannerGraph);
        // switch_button flips the view from its starting back side to the front.
        activity.findViewById(R.id.switch_button).performClick();
        TestSupport.idle(Duration.ofMillis(500));
        assertTrue(flip.isFrontSide());

        activity.findViewById(R.id.bb_menu_account).performClick(); // leaves the exit tab, so the next tap selects it again
        activity.findViewById(R.id.bb_menu_exit).performClick();
        TestSupport.idle(Duration.ofMillis(500));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The blocked exit may surface from the looper as a RuntimeException. Either way, the
        // activity must be finishing.
        try {
            TestSupport.idle(Duration.ofMillis(100));
        } catch (RuntimeException exited) {
            assertTrue(String.valueOf(exited), String.valueOf(exited).contains("exit 0"));
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exceptionHandlerHandsOnWhatItLogs() {
        Throwable[] handedOn = new Throwable[1];
        // The recorder is installed as the default handler before ExceptionHandler is built, and
        // it must receive the very same throwable.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        RuntimeException error = new RuntimeException("boom");
        new ExceptionHandler(activity).uncaughtException(Thread.currentThread(), error);
        assertSame(error, handedOn[0]);
    }
}
