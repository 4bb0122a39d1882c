/* Stand-in for MPAndroidChart (not served here): one point of a line. */
package com.github.mikephil.charting.data;

public class Entry {
    public final float x, y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
