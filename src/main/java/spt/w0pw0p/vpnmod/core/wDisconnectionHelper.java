/*
 * Stops the VPN off the main thread and reports to a callback on the main thread whether it
 * stopped.
 */
package spt.w0pw0p.vpnmod.core;

import android.content.Context;
import android.os.AsyncTask;

import spt.w0pw0p.vpnlib.core.OpenVPNService;

public class wDisconnectionHelper {

    public interface wHelperResponse {
        void onDisconnectResponse(boolean isDisconnected);
    }

    /**
     * Stops the VPN through the bound service, then answers.
     */
    public static class wHelperAsync extends AsyncTask<Void, Void, Boolean> {
        private final OpenVPNService service;
        private final wHelperResponse response;

        public wHelperAsync(Context context, OpenVPNService service, wHelperResponse response) {
            this.service = service;
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A null service, which getServiceOA() returns before binding, reports false without
            // any call; otherwise the result is what stopVPN returns.
            return service != null && service.stopVPN(false);
        }

        @Override
        protected void onPostExecute(Boolean disconnected) {
            // doInBackground never returns null, so unboxing here cannot fail.
            response.onDisconnectResponse(disconnected);
        }
    }
}
