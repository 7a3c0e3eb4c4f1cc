/*
 * Lists fixed noise sounds as the rows of the layout's noises container. Tapping a row either
 * plays the sound and then loads its spectrum, or only loads the spectrum, and then finishes with
 * a result code. Row i is bound to entry i of the parallel arrays in the companion object, which
 * hold the sound, name, icon and spectrum resources. tintNoiseItems, called from
 * applyBackgroundTheme in onCreate, is also what attaches the click listener and index tag to each
 * row. The scroll offset is kept in the companion object between onStop and onStart, so it
 * outlives a single activity instance.
 */
package ru.evvotec.spectrum.sounds

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import ru.evvotec.spectrum.BaseActivity
import ru.evvotec.spectrum.MainActivity
import ru.evvotec.spectrum.R
import ru.evvotec.spectrum.spectra.SpectrumSource

class NoiseActivity : BaseActivity() {

    /**
     * Read from the "sound" extra; when false, a tap loads the spectrum without playing anything.
     */
    var soundEnabled = true
        private set

    private val itemClickListener: View.OnClickListener = NoiseClickListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_noise)
        applyBackgroundTheme()
        // Defaults the result to cancelled, so leaving without picking a noise reports
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, null)
        findViewById<ScrollView>(R.id.scroller).visibility = View.VISIBLE
        val progressBar = findViewById<ProgressBar>(R.id.loading)
        progressBar.visibility = View.GONE
        progressBar.isActivated = false
        val intent = intent
        if (intent != null) {
            soundEnabled = intent.getBooleanExtra("sound", true)
        }
        // Stops any noise already playing before a new one can be chosen.
        if (soundEnabled) {
            NoiseList.stop()
        }
    }

    /**
     * Hides the list and shows the progress bar, tinted with the accent colour, while a noise is
     * prepared; any exception while tinting is ignored.
     */
    private fun showLoading() {
        findViewById<ScrollView>(R.id.scroller).visibility = View.GONE
        val progressBar = findViewById<ProgressBar>(R.id.loading)
        progressBar.visibility = View.VISIBLE
        progressBar.isActivated = true
        try {
            progressBar.indeterminateDrawable.setColorFilter(MainActivity.getInstance().getAccentColor(), PorterDuff.Mode.SRC_IN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val states = arrayOf(intArrayOf(android.R.attr.state_pressed),
                        intArrayOf(android.R.attr.state_focused),
                        intArrayOf(android.R.attr.state_enabled))
                val colors = intArrayOf(MainActivity.getInstance().getAccentColor(),
                        MainActivity.getInstance().getAccentColor(),
                        MainActivity.getInstance().getAccentColor())
                progressBar.progressTintList = ColorStateList(states, colors)
            }
        } catch (ignored: Exception) {
        }

    }

    /**
     * A negative action finishes as cancelled with no data. Any other value returns RESULT_OK with
     * the value under "action", for example 3 after sound_20_200 completes.
     */
    fun finishWithResult(action: Int) {
        var res = RESULT_CANCELED
        var intent: Intent? = null
        if (action < 0) {
            res = RESULT_CANCELED
        } else {
            intent = Intent()
            intent.putExtra("action", action)
            res = Activity.RESULT_OK
        }
        setResult(res, intent)

        finish()
    }

    /**
     * Finishes as cancelled through the negative action path.
     */
    fun closeIt(v: View) {
        finishWithResult(-1)
    }

    /**
     * Picks the background and text colours from the theme, then tints the rows. Because
     * tintNoiseItems also wires the click listeners, the rows only respond to taps after this
     * runs.
     */
    fun applyBackgroundTheme() {
        val tColor: Int

        if (BaseActivity.isLightTheme()) {
            findViewById<ScrollView>(R.id.scroller).setBackgroundColor(0xffeeeeee.toInt()) // white
            tColor = 0xff333333.toInt()
        } else {
            findViewById<ScrollView>(R.id.scroller).setBackgroundColor(0xff222222.toInt()) // black
            tColor = 0xffbbbbbb.toInt()
        }

        tintNoiseItems(tColor)

    }

    /**
     * Row i gets tag i and entry i of nameIds and iconIds, so the layout's row order must match
     * the arrays, and a row index past the arrays' end throws. Each label is also limited to one
     * line.
     */
    fun tintNoiseItems(color: Int) {
        val count = (findViewById<View>(R.id.noises) as LinearLayout).childCount
        for (i in 0 until count) {
            val ll = (findViewById<View>(R.id.noises) as LinearLayout).getChildAt(i) as ViewGroup
            ll.setOnClickListener(itemClickListener)
            ll.tag = i
            val childCount = ll.childCount
            for (j in 0 until childCount) {
                val v = ll.getChildAt(j)
                if (v is TextView) {
                    v.setTextColor(color)
                    v.maxLines = 1
                    v.setText(nameIds[i])
                } else if (v is ImageView) {
                    v.setImageResource(iconIds[i])
                }

            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The scroll is posted so it runs after the ScrollView has been laid out with its content.
        findViewById<ScrollView>(R.id.scroller).post { findViewById<ScrollView>(R.id.scroller).scrollTo(0, savedScrollY) }
    }

    override fun onStop() {
        super.onStop()

        // Saved into the companion object, so the next instance of this screen reopens at the same
        // offset while the process lives.
        savedScrollY = findViewById<ScrollView>(R.id.scroller).scrollY
    }

    /**
     * Shows the loading state and a toast with the row's name. With sound on, playback starts
     * after 600 ms, and the result is chosen only when NoiseList reports completion.
     */
    private inner class NoiseClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            if (v == null) return
            val index = v.tag as Int
            showLoading()
            Toast.makeText(this@NoiseActivity, nameIds[index], Toast.LENGTH_SHORT).show()
            if (soundEnabled)
                findViewById<ScrollView>(R.id.scroller).postDelayed({
                    NoiseList.play(
                        soundIds[index],
                        object : NoiseList.Callback {
                            override fun onComplete() {
                                // runOnUiThread runs the block at once when already on the UI
                                // thread and otherwise posts it there, so the spectrum change and
                                // finishing happen on the UI thread.
                                runOnUiThread {
                                    val res: Int
                                    // sound_illuzion turns the spectrum off and returns 2.
                                    // sound_20_200 loads its spectrum and returns 3. Any other
                                    // sound loads its spectrum and returns 1.
                                    if (soundIds[index] == R.raw.sound_illuzion) {
                                        SpectrumSource.getInstance().setSpectrumEnabled(false)
                                        res = 2
                                    } else if (soundIds[index] == R.raw.sound_20_200) {
                                        SpectrumSource.getInstance().loadSpectrum(specIds[index])
                                        res = 3
                                    } else {
                                        SpectrumSource.getInstance().loadSpectrum(specIds[index])
                                        res = 1
                                    }

                                    finishWithResult(res)
                                }
                            }

                        }) }, 600)
            else {
                // Without sound, the spectrum is loaded immediately and the result is 0.
                SpectrumSource.getInstance().loadSpectrum(specIds[index])
                finishWithResult(0)
            }
        }

    }

    /**
     * Parallel arrays indexed by row position, so all four must keep the same length and order;
     * for example, index 1 pairs sound_20_200 with spec_20_200.
     */
    companion object NoiseArrays {
        var savedScrollY = 0
        internal val soundIds = arrayOf(R.raw.sound_20_20k, R.raw.sound_20_200, R.raw.sound_white_noise, R.raw.sound_pink_noise, R.raw.sound_brown_noise, R.raw.sound_gray_noise, R.raw.sound_blue_noise, R.raw.sound_purple_noise, R.raw.sound_illuzion)
        internal val nameIds = arrayOf(R.string.noise_20_10k, R.string.noise_20_200, R.string.noise_white, R.string.noise_pink, R.string.noise_brown, R.string.noise_grey, R.string.noise_blue, R.string.noise_purple, R.string.noise_illusion)
        internal val iconIds = arrayOf(R.drawable.noise_moved, R.drawable.noise_moved, R.drawable.noise_white, R.drawable.noise_pink, R.drawable.noise_brown, R.drawable.noise_grey, R.drawable.noise_blue, R.drawable.noise_purple, R.drawable.noise_moved)
        internal val specIds = arrayOf(R.raw.spec_20_20k, R.raw.spec_20_200, R.raw.spec_white_noise, R.raw.spec_pink_noise, R.raw.spec_brown_noise, R.raw.spec_gray_noise, R.raw.spec_blue_noise, R.raw.spec_purple_noise, R.raw.spec_illuzion)
    }
}
