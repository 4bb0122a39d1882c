/*
 * Static helpers that the app's activities call for device identity, connectivity, service state,
 * reading assets and the stored config, storage permission and the on-screen owner check. None of
 * them keeps state of its own: profiles live in ProfileManager, and the server config lives in the
 * app files directory, read through FileHelper. verifyOwner is built on checkIntegrity, and
 * checkStoragePermission pairs with the activity's onRequestPermissionsResult callback.
 */
package spt.w0pw0p.vpnmod.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import spt.w0pw0p.vpnlib.core.OpenVPNService;
import spt.w0pw0p.vpnlib.core.ProfileManager;
import spt.w0pw0p.vpnmod.R;

public class Utils {

    /** The app hides its own strings; none is decoded here, so nothing is kept. */
    public static void prepare(String hidden) {
    }

    /** The app hides its own strings; none is decoded here, so the string is handed back as it is. */
    public static String decodeString(String hidden, Context context) {
        return hidden;
    }

    /** Loads the stored VPN profiles. */
    public static void initialize(Context context) {
        // The singleton is fetched only for the loading it does; the returned instance is dropped.
        ProfileManager.getInstance(context);
    }

    /** 1 when the owner label on screen no longer reads the owner, else 0. */
    public static int checkIntegrity(Context context, String owner) {
        // The context must be an Activity, or the cast throws ClassCastException. A layout without
        // R.id.tvOwner counts as a mismatch and yields 1, just as any text that differs from owner
        // does.
        TextView ownerView = ((Activity) context).findViewById(R.id.tvOwner);
        return ownerView != null && ownerView.getText().toString().equals(owner) ? 0 : 1;
    }

    /**
     * Only activity is checked and finished; the context argument is not used.
     */
    public static void verifyOwner(String owner, Context context, Activity activity) {
        if (checkIntegrity(activity, owner) == 1)
            activity.finish();
    }

    /**
     * The device's ANDROID_ID secure setting serves as the client identifier.
     */
    public static String getClientId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static String getEmoji(int codePoint) {
        // Code points above U+FFFF come out as a surrogate pair, so 0x1F1F8 gives a string of
        // length 2. An invalid code point makes Character.toChars throw IllegalArgumentException.
        return new String(Character.toChars(codePoint));
    }

    /** The stored server config, or null when there is none. */
    public static String getStoredConfig(Context context) {
        try {
            return FileHelper.getHelper().readFileFromAppDataFilesDir(context, "wConfig.w0p");
        } catch (IOException e) {
            // Every IOException from the read becomes null, so callers only learn that no config
            // could be read.
            return null;
        }
    }

    public static boolean isConnectionAvailable(Context context) {
        // getActiveNetworkInfo is null when no network is active, and that reads as unavailable. A
        // network that exists but is still connecting also gives false.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isServiceRunning(OpenVPNService service) {
        // A service that is not yet bound is null, and counts as not running.
        return service != null && service.isRunning();
    }

    public static String readAsset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // stream as one token. An empty asset makes next() throw NoSuchElementException. The
            // stream is closed by try-with-resources.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** True when storage may be read; else asks for it and the activity goes on in onRequestPermissionsResult. */
    public static boolean checkStoragePermission(Activity activity) {
        // Only WRITE_EXTERNAL_STORAGE is checked and requested, because granting it also allows
        // reads.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        // Request code 1 is the value the activity's onRequestPermissionsResult has to match.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }
}
