/*
 * Stand-in for the AIDE IDE's debug hook, which reads logcat for the IDE: there is no IDE here, so it does nothing.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
    public static void onContext(Context context, String ide) {
    }
}
