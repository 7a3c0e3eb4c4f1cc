/*
 * Seek bar listener whose callbacks all do nothing; ToneActivity installs it while it moves its
 * slider from code, so those progress changes are not handled.
 */
package ru.evvotec.spectrum.tone;

import android.widget.SeekBar;

public final class NoOpSeekBarListener implements SeekBar.OnSeekBarChangeListener {
   NoOpSeekBarListener() {
   }

   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
   }

   public void onStartTrackingTouch(SeekBar seekBar) {
   }

   public void onStopTrackingTouch(SeekBar seekBar) {
   }
}
