/*
 * Receives MPAndroidChart gesture callbacks for the activity's chart. Long press, double tap,
 * fling and translate only call updateOptionsPanel, while gesture start, gesture end and scale
 * have empty bodies. A single tap reaches several shared singletons. It resets the chart view,
 * stops the sound player, the playback controller and the tone generator's track, and clears peak
 * hold. It then turns recording on and refreshes the panel last, after the mode has changed.
 */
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
 * Chart gesture handler: most gestures refresh the options panel, and a single tap stops all
 * audio and switches the activity into recording.
 */
public final class ChartGestureListener implements OnChartGestureListener {
    /**
     * Activity that owns the chart and the options panel; every callback goes through it.
     */
    final MainActivity activity;

    ChartGestureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChartLongPressed(MotionEvent motionEvent) {
        activity.updateOptionsPanel();
    }

    @Override
    public void onChartDoubleTapped(MotionEvent motionEvent) {
        activity.updateOptionsPanel();
    }

    @Override
    public void onChartSingleTapped(MotionEvent motionEvent) {
        // The chart is fetched from the activity's view cache by resource id and cast, so that
        // view must be a CombinedChart.
        CombinedChart combinedChart = (CombinedChart) activity.findViewCached(ResourceIds.chart);
        // fitScreen drops any zoom or pan so the full range is shown again.
        combinedChart.fitScreen();
        // Passing null clears every highlighted entry.
        combinedChart.highlightValues(null);
        SoundManager.player.stopAll();
        PlaybackState.controller.stopPlayback();
        ToneEngine.generator.releaseTrack();
        if (SpectrumState.analyzer.isPeakHold()) {
            SpectrumState.analyzer.setPeakHold(false);
        }
        MainActivity.setRecording(activity, true);
        activity.updateOptionsPanel();
    }

    @Override
    public void onChartGestureStart(MotionEvent motionEvent, ChartTouchListener.ChartGesture gesture) {
    }

    @Override
    public void onChartGestureEnd(MotionEvent motionEvent, ChartTouchListener.ChartGesture gesture) {
    }

    @Override
    public void onChartFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
        activity.updateOptionsPanel();
    }

    @Override
    public void onChartTranslate(MotionEvent motionEvent, float dX, float dY) {
        activity.updateOptionsPanel();
    }

    @Override
    public void onChartScale(MotionEvent motionEvent, float scaleX, float scaleY) {
    }
}
