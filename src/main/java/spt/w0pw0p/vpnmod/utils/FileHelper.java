/*
 * Reads and writes the app's private storage and its bundled config. Of the raw config's JSON, the
 * Version and Config keys are used: the bytes are copied to files/wConfig.w0p, Version goes to
 * files/serverVersion.txt, and the Config text is imported as a VPN profile. A config picked from
 * external storage is copied over the same wConfig.w0p. readAll and write do the byte copying and
 * close every stream they use.
 */
package spt.w0pw0p.vpnmod.utils;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import spt.w0pw0p.vpnlib.VpnProfile;
import spt.w0pw0p.vpnlib.core.ProfileManager;

public class FileHelper {
    private static FileHelper helper;

    public static synchronized FileHelper getHelper() {
        if (helper == null)
            helper = new FileHelper();
        return helper;
    }

    public String getAppDataPath(Context context) {
        // The parent of files/, which is the app's data folder; copyFromExternalPath expects this
        // path as its third argument.
        return context.getFilesDir().getParent();
    }

    public String getAppDataFilesPath(Context context) {
        return context.getFilesDir().getPath();
    }

    public InputStream openFileFromAppDataFilesDir(Context context, String name) throws IOException {
        return new FileInputStream(new File(context.getFilesDir(), name));
    }

    public String readFileFromAppDataFilesDir(Context context, String name) throws IOException {
        // Decoded as UTF-8 and trimmed, so "12\n" reads as "12".
        return new String(readAll(openFileFromAppDataFilesDir(context, name)), "UTF-8").trim();
    }

    /**
     * Copies the raw config into files/wConfig.w0p, writes its Version to files/serverVersion.txt
     * and imports its VPN profile.
     */
    public boolean extractServersFromRawRes(Context context, int rawId, String fileName) {
        try {
            // The whole resource is read into memory once, so the copy and the parse use the same
            // bytes.
            byte[] config = readAll(context.getResources().openRawResource(rawId));
            write(new File(context.getFilesDir(), "wConfig.w0p"), config);
            JsonNode json = new ObjectMapper().readTree(config);
            // Version is stored in its text form; for example, the number 12 is written as "12".
            write(new File(context.getFilesDir(), "serverVersion.txt"), json.get("Version").asText().getBytes("UTF-8"));
            // Opens the raw resource a second time to import the profile. Its result becomes this
            // method's result, so a failed import gives false even though both files were written.
            return extractConfigOnlyFromRawRes(context, new ObjectMapper(), rawId, fileName);
        } catch (IOException e) {
            return false;
        }
    }

    /** Imports the raw config's VPN profile under fileName. */
    public boolean extractConfigOnlyFromRawRes(Context context, ObjectMapper objectMapper, int rawId, String fileName) {
        try {
            VpnProfile profile = new VpnProfile(fileName);
            // Only the Config key's text becomes the profile's config.
            profile.mConfig = objectMapper.readTree(context.getResources().openRawResource(rawId)).get("Config").asText();
            ProfileManager.getInstance(context).addProfile(profile);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Puts the picked config where the next start reads it: files/wConfig.w0p under the app's data folder. */
    public boolean copyFromExternalPath(Context context, String path, String appDataPath) {
        try {
            // Overwrites any existing config; with getAppDataPath() as appDataPath, the target is
            // the same files/wConfig.w0p that readConfig opens.
            write(new File(appDataPath, "files/wConfig.w0p"), readAll(new FileInputStream(path)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * try-with-resources owns the given stream and closes it even on error, so callers must not
     * use it afterwards.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        // Creates missing parent folders. The result is ignored; a folder that still does not
        // exist shows up as the open failing with an IOException.
        file.getParentFile().mkdirs();
        // FileOutputStream truncates, so the file ends up holding exactly data.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
