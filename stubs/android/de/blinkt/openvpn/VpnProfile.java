// Stand-in for the OpenVPN library's profile (de.blinkt.openvpn.VpnProfile), which no registry
// serves: what ConfigParser read from a client config, under a UUID of its own.
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {

    public String mName;
    public boolean mAllowedAppsVpnAreDisallowed;
    public String mHost;
    public int mPort;
    public String mProto;
    public String mDev;
    public String mCa;
    public String mCert;
    public String mKey;

    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }
}
