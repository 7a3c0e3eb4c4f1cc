package ru.talrolor.furie;

import android.view.MotionEvent;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import ru.talrolor.furie.idle.SpectrumState;
import ru.talrolor.furie.rec.PlaybackState;
import ru.talrolor.furie.sounds.SoundManager;
import ru.talrolor.furie.tone.ToneEngine;

/**
 * Chart gesture handler: most gestures refresh the options panel, and the gesture routed to c
 * stops all audio and switches the activity into recording.
 */
public final class ChartGestureListener implements OnChartGestureListener {
    final MainActivity activity;

    ChartGestureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(MotionEvent motionEvent) {
        activity.updateOptionsPanel();
    }

    @Override
    public void b(MotionEvent motionEvent) {
        activity.updateOptionsPanel();
    }

    @Override
    public void c(MotionEvent motionEvent) {
        // The view is fetched again before each call instead of keeping the first reference.
        CombinedChart combinedChart = (CombinedChart) activity.findViewCached(ResourceIds.chart);
        combinedChart.p();
        combinedChart = (CombinedChart) activity.findViewCached(ResourceIds.chart);
        combinedChart.a(null);
        // All sound sources are stopped before recording is switched on.
        SoundManager.player.stop();
        PlaybackState.controller.stop();
        ToneEngine.generator.stop();
        // The analyzer is stopped only while it is active.
        if (SpectrumState.analyzer.isActive()) {
            SpectrumState.analyzer.stop();
        }
        MainActivity.setRecording(activity, true);
        activity.updateOptionsPanel();
    }

    @Override
    public void a(MotionEvent motionEvent, ChartTouchListener.ChartGesture gesture) {
    }

    @Override
    public void b(MotionEvent motionEvent, ChartTouchListener.ChartGesture gesture) {
    }

    @Override
    public void onChartFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        activity.updateOptionsPanel();
    }

    @Override
    public void b(MotionEvent motionEvent, float f, float f2) {
        activity.updateOptionsPanel();
    }

    @Override
    public void a(MotionEvent motionEvent, float f, float f2) {
    }
}
