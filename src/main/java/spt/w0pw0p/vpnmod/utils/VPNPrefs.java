/*
 * Stores whether the log window opens at start, under the key showlogwindow, with an asynchronous
 * apply.
 */
package spt.w0pw0p.vpnmod.utils;

import android.content.SharedPreferences;

public class VPNPrefs {
    public static void toggleLogWindowOnStart(SharedPreferences.Editor editor, boolean show) {
        editor.putBoolean("showlogwindow", show).apply();
    }
}
