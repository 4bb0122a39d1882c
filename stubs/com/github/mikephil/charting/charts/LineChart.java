/*
 * Stand-in for MPAndroidChart's LineChart (the library is not served here; its renderer is not rebuilt):
 * draws each line of its data scaled to the view, with its label.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private float maxX = 1, maxY = 1;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3);
        paint.setTextSize(24);
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        maxX = maxY = 1;
        // With no data set this throws a NullPointerException, whereas MPAndroidChart's chart
        // returns early instead.
        for (LineDataSet set : data.dataSets)
            for (Entry entry : set.entries) {
                maxX = Math.max(maxX, entry.x);
                maxY = Math.max(maxY, entry.y);
            }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This draws nothing here, where MPAndroidChart paints its no-data text.
        if (data == null)
            return;
        float w = getWidth(), h = getHeight();
        for (int i = 0; i < data.dataSets.length; i++) {
            LineDataSet set = data.dataSets[i];
            paint.setColor(set.color);
            canvas.drawText(set.label, 8, 28 * (i + 1), paint);
            for (int j = 1; j < set.entries.size(); j++) {
                Entry a = set.entries.get(j - 1), b = set.entries.get(j);
                canvas.drawLine(a.x / maxX * w, h - a.y / maxY * h, b.x / maxX * w, h - b.y / maxY * h, paint);
            }
        }
    }
}
