/*
 * One cell of the about grid: its label, a drawable resource id shown above it, and its click
 * listener.
 */
package spt.w0pw0p.vpnmod.objects;

import android.view.View;

public class GridButton {
    public String Text;
    public int Icon;
    public View.OnClickListener Listener;

    public GridButton(String text, int icon, View.OnClickListener listener) {
        Text = text;
        Icon = icon;
        Listener = listener;
    }
}
