/*
 * Data for the about dialog: a title, a version line and two button lists. getAboutDialog joins
 * them, Buttons first, and both must be non-null.
 */
package spt.w0pw0p.vpnmod.objects;

import java.util.ArrayList;

public class About {
    public String AppName;
    public String Version;
    public ArrayList<GridButton> Buttons;
    public ArrayList<GridButton> ExtraButtons;

    public About(String appName, String version, ArrayList<GridButton> buttons, ArrayList<GridButton> extraButtons) {
        AppName = appName;
        Version = version;
        Buttons = buttons;
        ExtraButtons = extraButtons;
    }
}
