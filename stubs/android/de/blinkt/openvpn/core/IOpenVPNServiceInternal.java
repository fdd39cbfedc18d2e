// Stand-in for the OpenVPN library's service interface (de.blinkt.openvpn.core.IOpenVPNServiceInternal),
// which no registry serves: what a bind to OpenVPNService with START_SERVICE hands back.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal {

    /** Stops the running tunnel; false when none was running. */
    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {

        /** The service lives in the app's own process, so its binder is the interface itself. */
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            if (binder instanceof IOpenVPNServiceInternal) {
                return (IOpenVPNServiceInternal) binder;
            }
            return null;
        }
    }
}
