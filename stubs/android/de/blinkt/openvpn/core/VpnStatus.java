// Stand-in for the OpenVPN library's status hub (de.blinkt.openvpn.core.VpnStatus), which no
// registry serves: it keeps the last state reported and hands each new state to the listeners.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static volatile ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static void addStateListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateStateString(String state, String message, ConnectionStatus level) {
        lastLevel = level;
        for (StateListener listener : listeners) {
            listener.updateState(state, message, 0, level);
        }
    }

    public static void setConnectedVPN(String uuid) {
        for (StateListener listener : listeners) {
            listener.setConnectedVPN(uuid);
        }
    }

    /** True while a tunnel is up, that is while the last level reported is LEVEL_CONNECTED. */
    public static boolean isConnected() {
        return lastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    static ConnectionStatus getLastLevel() {
        return lastLevel;
    }

    public static void logException(Exception e) {
        Log.e("VpnStatus", "exception", e);
    }
}
