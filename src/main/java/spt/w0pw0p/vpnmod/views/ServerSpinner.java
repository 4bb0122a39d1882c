/*
 * Fills a spinner with ServerWithID items. Each row, closed or in the dropdown, gets a left
 * drawable looked up by the server's Flag name, but only when flags is true.
 */
package spt.w0pw0p.vpnmod.views;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import spt.w0pw0p.vpnmod.objects.ServerWithID;

/**
 * Lists the servers by name, with their flag icon when flags are on.
 */
public class ServerSpinner extends AppCompatSpinner {
    public ServerSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(ArrayList<ServerWithID> servers, final boolean flags) {
        // The same decoration is applied to both the closed view and the dropdown rows. Both paths
        // rely on the platform row layouts being a TextView.
        ArrayAdapter<ServerWithID> adapter = new ArrayAdapter<ServerWithID>(getContext(), android.R.layout.simple_spinner_item, servers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return withFlag(super.getView(position, convertView, parent), getItem(position));
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return withFlag(super.getDropDownView(position, convertView, parent), getItem(position));
            }

            private View withFlag(View view, ServerWithID server) {
                // Flag is resolved as a drawable name in the app package. When flags is off, Flag
                // is null or no drawable matches, the id is 0, and setting 0 clears any icon left
                // on a recycled row.
                int flag = flags && server.Flag != null ? getResources().getIdentifier(server.Flag, "drawable", getContext().getPackageName()) : 0;
                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(flag, 0, 0, 0);
                ((TextView) view).setCompoundDrawablePadding(16);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    public ServerWithID getSelectedItemDetails() {
        return (ServerWithID) getSelectedItem();
    }
}
