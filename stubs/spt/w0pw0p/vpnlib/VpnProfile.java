/*
 * Stand-in for the embedded OpenVPN engine's profile (the native engine can't be had here):
 * a named OpenVPN config text with the credentials it logs in with.
 */
package spt.w0pw0p.vpnlib;

import java.io.Serializable;

public class VpnProfile implements Serializable {
    public String mName;
    public String mConfig;
    public String mUsername;
    public String mPassword;

    public VpnProfile(String name) {
        mName = name;
    }

    /** The words of the config line that starts with the option ("remote", "host", "port"), or null. */
    public String[] getOption(String option) {
        for (String line : mConfig.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals(option))
                return words;
        }
        return null;
    }
}
