/*
 * Stand-in for the OpenVPN engine's profile store: keeps the profiles in the app's files folder.
 */
package spt.w0pw0p.vpnlib.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;

import spt.w0pw0p.vpnlib.VpnProfile;

public class ProfileManager {
    private static ProfileManager instance;
    private final File store;
    private LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager(Context context) {
        store = new File(context.getFilesDir(), "vpnprofiles.vp");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(store))) {
            profiles = (LinkedHashMap<String, VpnProfile>) in.readObject();
        } catch (Exception e) {
            profiles.clear();
        }
    }

    public static synchronized ProfileManager getInstance(Context context) {
        // The OpenVPN engine builds its instance once; this one is rebuilt from a fresh store
        // whenever the context's files folder differs from the one it was built on.
        if (instance == null || !instance.store.getParentFile().equals(context.getFilesDir()))
            instance = new ProfileManager(context);
        return instance;
    }

    /** The stored profiles, or null when none is stored. */
    public Collection<VpnProfile> getProfiles() {
        return profiles.isEmpty() ? null : profiles.values();
    }

    public VpnProfile getProfileByName(String name) {
        return profiles.get(name);
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.mName, profile);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(store))) {
            out.writeObject(profiles);
        } catch (Exception e) {
            VpnStatus.logInfo("Saving profile failed: " + e);
        }
    }
}
