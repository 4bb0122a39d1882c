/*
 * Singleton that draws per-second download and upload traffic on a line chart. Configure it with
 * with(), color(), chart() and theme() before start(). start() builds fresh data sets, records the
 * current byte counters and schedules the first sample on the main looper. Each run() plots the
 * counter differences since the previous run. It stops rescheduling as soon as DataRepository
 * reports a status other than 2, so start() is needed again after a reconnect.
 */
package spt.w0pw0p.vpnmod.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

import spt.w0pw0p.vpnlib.core.VpnStatus;

/**
 * Samples the VPN's traffic each second onto the chart while connected.
 */
public class GraphHelper implements Runnable {
    private static GraphHelper helper;
    private Handler handler;
    private LineChart chart;
    private int color, themeId, sample;
    private long[] lastBytes;
    private LineDataSet download, upload;

    public static synchronized GraphHelper getHelper() {
        if (helper == null)
            helper = new GraphHelper();
        return helper;
    }

    public GraphHelper with(Context context) {
        handler = new Handler(context.getMainLooper());
        return this;
    }

    public GraphHelper color(int color) {
        this.color = color;
        return this;
    }

    public GraphHelper chart(LineChart chart) {
        this.chart = chart;
        return this;
    }

    public GraphHelper theme(int themeId) {
        this.themeId = themeId;
        return this;
    }

    public void start() {
        // Cancels any pending sample first, so repeated start() calls never leave two loops
        // running.
        stop();
        download = new LineDataSet(new ArrayList<Entry>(), "Download");
        download.setColor(color);
        upload = new LineDataSet(new ArrayList<Entry>(), "Upload");
        // Theme 0 draws upload in dark gray; any other id draws it in light gray.
        upload.setColor(themeId == 0 ? Color.DKGRAY : Color.LTGRAY);
        chart.setData(new LineData(download, upload));
        // Baseline, so the first point is traffic since start() and not the running total.
        lastBytes = VpnStatus.getBytes();
        sample = 0;
        handler.postDelayed(this, 1000);
    }

    public void stop() {
        if (handler != null)
            handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        // Any status other than connected ends the loop without rescheduling.
        if (DataRepository.getDataRepo().getVPNStatus() != 2)
            return;
        long[] bytes = VpnStatus.getBytes();
        sample++;
        // Plots the difference: counters of 5000 then 7048 give 2048 for that second. Index 0
        // feeds Download and index 1 feeds Upload.
        download.addEntry(new Entry(sample, bytes[0] - lastBytes[0]));
        upload.addEntry(new Entry(sample, bytes[1] - lastBytes[1]));
        lastBytes = bytes;
        chart.notifyDataSetChanged();
        // notifyDataSetChanged recomputes the chart's data, and invalidate redraws it.
        chart.invalidate();
        handler.postDelayed(this, 1000);
    }
}
