// Stand-in for the OpenVPN library's connection levels (de.blinkt.openvpn.core.ConnectionStatus),
// which no registry serves: the levels that the stand-in's VpnStatus reports.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_START,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED
}
