/* Stand-in for MPAndroidChart (not served here): the lines of a chart. */
package com.github.mikephil.charting.data;

public class LineData {
    public final LineDataSet[] dataSets;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = dataSets;
    }
}
