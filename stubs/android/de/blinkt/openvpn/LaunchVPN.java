// Stand-in for the OpenVPN library's launch activity (de.blinkt.openvpn.LaunchVPN), which no registry
// serves. No device-level tunnel runs here: it takes the saved profile named by EXTRA_KEY and
// reports VPN_GENERATE_CONFIG, WAIT and CONNECTED through VpnStatus, or a failure for an unknown one.
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {

    public static final String EXTRA_KEY = "de.blinkt.openvpn.PROFILE_UUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        VpnProfile profile = uuid == null ? null : ProfileManager.get(this, uuid);
        if (profile == null) {
            VpnStatus.updateStateString("EXITING", "No profile " + uuid, ConnectionStatus.LEVEL_NOTCONNECTED);
            VpnStatus.updateStateString("NOPROCESS", "No process running", ConnectionStatus.LEVEL_NOTCONNECTED);
        } else {
            VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "Building configuration", ConnectionStatus.LEVEL_START);
            VpnStatus.updateStateString("WAIT", "Waiting for server reply from " + profile.mHost,
                    ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            ProfileManager.setConnectedVpnProfile(profile);
            VpnStatus.setConnectedVPN(uuid);
            VpnStatus.updateStateString("CONNECTED", "Connected to " + profile.mHost + ":" + profile.mPort,
                    ConnectionStatus.LEVEL_CONNECTED);
        }
        finish();
    }
}
