/* Stand-in for MPAndroidChart (not served here): the points of one line and its colour. */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {
    public final List<Entry> entries;
    public final String label;
    public int color;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void addEntry(Entry entry) {
        entries.add(entry);
    }
}
