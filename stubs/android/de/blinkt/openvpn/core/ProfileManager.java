// Stand-in for the OpenVPN library's profile store (de.blinkt.openvpn.core.ProfileManager), which no
// registry serves: the profiles added and saved in this process, and the one that is connected.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static ProfileManager instance;
    private static VpnProfile connectedProfile;

    private final Map<String, VpnProfile> profiles = new HashMap<>();
    private final Map<String, VpnProfile> saved = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    /** Writes the UUIDs of the profiles added so far to the app's preferences. */
    public void saveProfileList(Context context) {
        context.getSharedPreferences("VPNList", Context.MODE_PRIVATE).edit()
                .putStringSet("vpnlist", new HashSet<>(profiles.keySet())).apply();
    }

    public void saveProfile(Context context, VpnProfile profile) {
        saved.put(profile.getUUID().toString(), profile);
    }

    /** The saved profile with this UUID, or null. */
    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).saved.get(uuid);
    }

    public static synchronized void setConnectedVpnProfile(VpnProfile profile) {
        connectedProfile = profile;
    }

    public static synchronized void setConntectedVpnProfileDisconnected(Context context) {
        connectedProfile = null;
    }
}
