/*
 * Builds view intents for any URL string, or for a market: link to a package's store page, which
 * the system hands to an app that handles that scheme.
 */
package spt.w0pw0p.vpnmod.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentFactory {
    public static Intent getOpenUrlIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static class PlayStore {
        public static Intent getAppIntent(Context context, String packageName) {
            return getOpenUrlIntent("market://details?id=" + packageName);
        }
    }
}
