/*
 * Seek bar listener whose three callbacks do nothing; its package-private constructor lets only
 * this package create one.
 */
package ru.talrolor.furie.tone;

import android.widget.SeekBar;

public final class EmptySeekBarListener implements SeekBar.OnSeekBarChangeListener {

    EmptySeekBarListener() {
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
