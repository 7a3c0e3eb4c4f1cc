/*
 * Handles a tap on a noise row: the row's Int tag selects the noise, the spinner replaces the list
 * and the name is toasted. With sound on, a SoundStartTask runs 600 ms later; otherwise the
 * matching spectrum loads and the screen finishes with action 0.
 */
package ru.talrolor.furie.sounds

import android.view.View
import android.widget.ScrollView
import android.widget.Toast
import ru.talrolor.furie.calibration.Calibration
import ru.talrolor.furie.ResourceIds

/**
 * Handles taps on a noise row.
 */
internal class NoiseClickListener(@JvmField val activity: NoiseActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (v == null) return
        // The tag is set by applyNoiseColors; a view without an Int tag throws here.
        val index = v.tag as Int
        NoiseActivity.startLoading(activity)
        Toast.makeText(
            activity,
            NoiseActivity.noiseNameResIds[index],
            Toast.LENGTH_SHORT
        ).show()
        if (activity.soundEnabled) {
            activity.findViewById<ScrollView>(ResourceIds.scroller)
                .postDelayed(SoundStartTask(index, this), 600)
        } else {
            Calibration.getInstance().load(NoiseActivity.spectrumResIds[index])
            activity.finishWithAction(0)
        }
    }
}
