/*
 * Seek bar listener whose three callbacks do nothing, so a SeekBar using it ignores progress
 * changes and touches.
 */
package ru.talrolor.furie;

import android.widget.SeekBar;

public final class NoOpSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    NoOpSeekBarListener() {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
