/*
 * An installed app found by the connection check: its package name, and the label and icon read
 * from PackageManager. toString returns the label, so a list shows the app's display name.
 */
package spt.w0pw0p.vpnmod.objects;

import android.graphics.drawable.Drawable;

public class Sniffer {
    private final String packageName;
    private final String name;
    private final Drawable icon;

    public Sniffer(String packageName, String name, Drawable icon) {
        this.packageName = packageName;
        this.name = name;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return name;
    }
}
