// Stand-in for the OpenVPN library's config reader (de.blinkt.openvpn.core.ConfigParser), which no
// registry serves. It reads an OpenVPN client config (client, dev, proto, remote HOST [PORT] [PROTO],
// port, inline <ca>/<cert>/<key> blocks, comments) and makes a VpnProfile of it.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, String[]> options = new HashMap<>();
    private final Map<String, String> inline = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        String block = null;
        StringBuilder blockText = new StringBuilder();
        while ((line = in.readLine()) != null) {
            String text = line.trim();
            if (block != null) {
                if (text.equals("</" + block + ">")) {
                    inline.put(block, blockText.toString());
                    block = null;
                    blockText.setLength(0);
                } else {
                    blockText.append(line).append('\n');
                }
            } else if (text.matches("<[A-Za-z-]+>")) {
                block = text.substring(1, text.length() - 1);
            } else if (!text.isEmpty() && !text.startsWith("#") && !text.startsWith(";")) {
                // Arguments are split on whitespace only, so quoted arguments are not joined as
                // the library parser joins them.
                String[] words = text.split("\\s+");
                // only the first remote is kept: the profile holds one server
                if (!options.containsKey(words[0])) {
                    options.put(words[0], words);
                }
            }
        }
        if (block != null) {
            throw new ConfigParseError("inline block <" + block + "> is not closed");
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        String[] remote = options.get("remote");
        if (remote == null || remote.length < 2) {
            throw new ConfigParseError("no remote in the config");
        }
        String port = remote.length > 2 ? remote[2] : arg("port", "1194");
        String proto = remote.length > 3 ? remote[3] : arg("proto", "udp");
        VpnProfile profile = new VpnProfile();
        profile.mHost = remote[1];
        try {
            profile.mPort = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new ConfigParseError("bad port " + port);
        }
        profile.mProto = proto;
        profile.mDev = arg("dev", "tun");
        profile.mCa = inline.get("ca");
        profile.mCert = inline.get("cert");
        profile.mKey = inline.get("key");
        return profile;
    }

    private String arg(String option, String fallback) {
        String[] words = options.get(option);
        return words != null && words.length > 1 ? words[1] : fallback;
    }
}
