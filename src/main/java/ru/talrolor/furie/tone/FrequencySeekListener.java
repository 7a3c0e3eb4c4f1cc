package ru.talrolor.furie.tone;

import android.widget.SeekBar;

import ru.talrolor.furie.ResourceIds;
import ru.talrolor.furie.idle.SpectrumState;
import ru.talrolor.furie.peak.AudioCapture;

/**
 * Turns seek bar progress into a frequency, either a preset index or a linear range.
 */
public final class FrequencySeekListener implements SeekBar.OnSeekBarChangeListener {
    final ToneActivity activity;

    FrequencySeekListener(ToneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Progress changes made in code are ignored, so setting the bar from code never feeds back
        // into the frequency.
        if (!fromUser) {
            return;
        }
        float f;
        if (SpectrumState.analyzer.isEnabled()) {
            // In preset mode, progress is scaled to the active band count and offset by the first
            // band index: with 10 bands, max 100 and progress 50, the index is 5 plus that offset.
            f = activity.presetHzAt(Math.round(SpectrumState.analyzer.getActiveBandCount() / (float)((SeekBar) activity.findCachedView(ResourceIds.seekBarHz)).getMax() * (float)progress) + SpectrumState.analyzer.getFirstBandIndex());
            activity.setHz(f);
            activity.scheduleRefresh();
        } else {
            // Otherwise the value maps linearly from 20 up to getTopFrequency(). With an upper
            // bound of 20020, max 1000 and value 500, the result is 10020.
            f = (float)Math.round((AudioCapture.getTopFrequency() - 20.0F) / (float)((SeekBar)activity.findCachedView(ResourceIds.seekBarHz)).getMax() * (float)activity.progressToValue(progress) + 20.0F);
            activity.setHz(f);
            activity.scheduleRefresh();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
