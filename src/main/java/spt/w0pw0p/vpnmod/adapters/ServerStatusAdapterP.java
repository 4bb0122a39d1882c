/*
 * Backs a list view with ServerStatusP items: ArrayAdapter inflates or reuses a simple_list_item_1
 * row, and its text is then overwritten.
 */
package spt.w0pw0p.vpnmod.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import spt.w0pw0p.vpnmod.objects.ServerStatusP;

/**
 * Shows each server's name and status.
 */
public class ServerStatusAdapterP extends ArrayAdapter<ServerStatusP> {
    public ServerStatusAdapterP(Context context, ArrayList<ServerStatusP> servers) {
        super(context, android.R.layout.simple_list_item_1, servers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        ServerStatusP server = getItem(position);
        // Replaces the toString() text that ArrayAdapter set; for example, Name "SG1" and Status
        // "Online" show as "SG1: Online".
        view.setText(server.Name + ": " + server.Status);
        return view;
    }
}
