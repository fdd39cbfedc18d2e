// Stand-in for the OpenVPN library's VPN service (de.blinkt.openvpn.core.OpenVPNService), which no
// registry serves. No device-level tunnel runs here: binding with START_SERVICE gives the binder,
// and stopping reports EXITING and then NOPROCESS through VpnStatus.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OpenVPNService extends Service {

    public static final String START_SERVICE = "de.blinkt.openvpn.core.OpenVPNService.START_SERVICE";

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            if (VpnStatus.getLastLevel() == ConnectionStatus.LEVEL_NOTCONNECTED) {
                return false;
            }
            VpnStatus.updateStateString("EXITING", "Tunnel closed", ConnectionStatus.LEVEL_NOTCONNECTED);
            VpnStatus.updateStateString("NOPROCESS", "No process running", ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return null;
    }
}
