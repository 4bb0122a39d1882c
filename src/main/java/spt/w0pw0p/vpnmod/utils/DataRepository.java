/*
 * Process-wide singleton holding the current VPN status code, which GraphHelper reads to decide
 * whether to keep sampling. The context it stores is the application context, so it outlives any
 * activity.
 */
package spt.w0pw0p.vpnmod.utils;

import android.content.Context;

public class DataRepository {
    private static DataRepository dataRepo;
    private Context context;
    private int vpnStatus; // 0 disconnected, 1 connecting, 2 connected

    public static synchronized DataRepository getDataRepo() {
        if (dataRepo == null)
            dataRepo = new DataRepository();
        return dataRepo;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setVPNStatus(int vpnStatus) {
        this.vpnStatus = vpnStatus;
    }

    public int getVPNStatus() {
        return vpnStatus;
    }
}
