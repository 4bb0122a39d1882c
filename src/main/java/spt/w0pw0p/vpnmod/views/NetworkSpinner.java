/*
 * Binds a list of PayloadNew to the platform spinner layouts. Each row shows the item's toString,
 * and the selection is read back as a PayloadNew.
 */
package spt.w0pw0p.vpnmod.views;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import spt.w0pw0p.vpnmod.objects.PayloadNew;

/**
 * Lists the payloads (networks) by name.
 */
public class NetworkSpinner extends AppCompatSpinner {
    public NetworkSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(ArrayList<PayloadNew> payloads) {
        // The adapter keeps the passed list itself, and its text comes from PayloadNew.toString.
        ArrayAdapter<PayloadNew> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, payloads);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    public PayloadNew getSelectedItemDetails() {
        // Null when nothing is selected, for example after setItems with an empty list.
        return (PayloadNew) getSelectedItem();
    }
}
