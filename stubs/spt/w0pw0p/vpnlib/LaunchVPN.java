/*
 * Stand-in for the OpenVPN engine's launch activity: asks the system for VPN consent, then starts the service
 * with the named profile.
 */
package spt.w0pw0p.vpnlib;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import spt.w0pw0p.vpnlib.core.ConnectionStatus;
import spt.w0pw0p.vpnlib.core.OpenVPNService;
import spt.w0pw0p.vpnlib.core.VpnStatus;

public class LaunchVPN extends Activity {
    public static final String EXTRA_NAME = "spt.w0pw0p.vpnlib.profileName";
    private static final int START_VPN_PROFILE = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent != null)
            startActivityForResult(consent, START_VPN_PROFILE);
        else
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == RESULT_OK)
                startService(new Intent(this, OpenVPNService.class).putExtra(EXTRA_NAME, getIntent().getStringExtra(EXTRA_NAME)));
            else
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "VPN permission refused", ConnectionStatus.LEVEL_NOTCONNECTED);
            finish();
        }
    }
}
