/*
 * Passes every progress value straight to MainActivity.setPreset, whether the user or code moved
 * the bar. It refreshes the options panel when a touch drag begins, and does nothing on release.
 */
package ru.talrolor.furie;

import android.widget.SeekBar;

public final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;


    ProgressSeekListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        MainActivity.setPreset(this.activity, progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.activity.updateOptionsPanel();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
