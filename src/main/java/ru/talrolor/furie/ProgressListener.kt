/*
 * Forwards calibration seek bar movements to `CalibrationCurve` and highlights the bar being
 * dragged.
 */
package ru.talrolor.furie

import android.widget.SeekBar
import ru.talrolor.furie.peak.CalibrationCurve

class ProgressListener (val activity: MainActivity) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (seekBar == null) return
        // The bar's tag must be an Int, used as the adjustment index, or the cast throws.
        CalibrationCurve.getInstance().scheduleAdjust((seekBar.tag as Int), seekBar.max, progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Dims every calibration bar, then restores full opacity on the touched one.
        for (bar in activity.calibrationSeekBars) bar.alpha = 0.5f
        seekBar?.alpha = 1.0f
        activity.updateOptionsPanel()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        for (bar in activity.calibrationSeekBars) bar.alpha = 0.5f
    }

}
