/*
 * Shows a scrollable list of noise rows, colors them for the current theme and returns the user's
 * choice to the calling screen through setResult. Rows are matched to the companion arrays by
 * position: each row's tag is its index, and the shared click listener uses that index to pick the
 * name, sound and spectrum entries. A tap calls startLoading, which swaps the list for a tinted
 * spinner until the screen finishes. The scroll offset is kept in a companion field, so it
 * outlives this instance: onStop saves it and onStart restores it through a posted task.
 */
package ru.talrolor.furie.sounds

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
import ru.talrolor.furie.BaseActivity
import ru.talrolor.furie.MainActivity
import ru.talrolor.furie.ResourceIds
import ru.evvotec.spectrum.R

/**
 * Noise selection screen.
 */
class NoiseActivity : BaseActivity() {
    /**
     * One listener instance serves every row and tells rows apart only by their tag.
     */
    private val clickListener = NoiseClickListener(this)
    /**
     * Only this class can write it, but the click listener reads it to choose between playing the
     * sound and finishing at once.
     */
    var soundEnabled = true
        private set

    /**
     * Shows the loading spinner and hides the scroll view.
     */
    private fun showLoading() {
        val scroller = findViewById<ScrollView>(ResourceIds.scroller)
        // A GONE list also takes no more taps, so only one row choice goes through while the
        // spinner shows.
        scroller.visibility = View.GONE
        findViewById<ProgressBar>(ResourceIds.loading).visibility = View.VISIBLE
        findViewById<ProgressBar>(ResourceIds.loading).isActivated = true
        // Tinting is best effort; any failure is swallowed and the spinner keeps its default color.
        try {
            // SRC_IN replaces the spinner drawable's color with the accent color and keeps its
            // shape.
            findViewById<ProgressBar>(ResourceIds.loading).indeterminateDrawable.setColorFilter(
                MainActivity.accentColor,
                PorterDuff.Mode.SRC_IN
            )
            // progressTintList exists only from API 21. All three states map to the same color, so
            // the tint does not change when the bar is pressed or focused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val colorStateList = ColorStateList(
                    arrayOf(
                        intArrayOf(android.R.attr.state_pressed),
                        intArrayOf(android.R.attr.state_focused),
                        intArrayOf(android.R.attr.state_enabled)
                    ),
                    intArrayOf(
                        MainActivity.accentColor,
                        MainActivity.accentColor,
                        MainActivity.accentColor
                    )
                )
                findViewById<ProgressBar>(ResourceIds.loading).progressTintList = colorStateList
            }
        } catch (ignored: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_noise)
        applyBackgroundTheme()
        // The result defaults to cancelled, so leaving by Back or any other path that skips
        // finishWithAction reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, null)

        // A new screen starts in the state opposite to showLoading: list visible, spinner hidden.
        findViewById<ScrollView>(ResourceIds.scroller).visibility = View.VISIBLE
        findViewById<ProgressBar>(ResourceIds.loading).visibility = View.GONE
        findViewById<ProgressBar>(ResourceIds.loading).isActivated = false

        // If the "sound" extra is missing, sound stays on.
        if (intent != null) soundEnabled = intent.getBooleanExtra("sound", true)

        if (soundEnabled) SoundManager.player.resetState()
    }

    override fun onStart() {
        super.onStart()
        // Posting to the view's queue defers the restore until pending layout has run, so scrollY
        // is set on a list that already has its content.
        findViewById<ScrollView>(ResourceIds.scroller).post(ScrollTask(this))
    }

    override fun onStop() {
        super.onStop()
        // Stored in the companion rather than the instance, so the next NoiseActivity opened
        // scrolls back to the same place.
        scrollPosition = findViewById<ScrollView>(ResourceIds.scroller).scrollY
    }

    /**
     * Called from onCreate after setContentView, because it looks up views from that layout.
     */
    fun applyBackgroundTheme() {
        val textColor: Int
        if (BaseActivity.whiteTheme) {
            findViewById<ScrollView>(ResourceIds.scroller).setBackgroundColor(0xFFEEEEEE.toInt())
            textColor = 0xFF333333.toInt()
        } else {
            findViewById<ScrollView>(ResourceIds.scroller).setBackgroundColor(0xFF222222.toInt())
            textColor = 0xFFBBBBBB.toInt()
        }
        applyNoiseColors(textColor)
    }

    /**
     * Layout rows must follow the order of the companion arrays. Row idx gets noiseNameResIds[idx]
     * and noiseImageResIds[idx], and a tenth row would overrun the nine entries.
     */
    fun applyNoiseColors(textColor: Int) {
        val noiseCount = findViewById<LinearLayout>(ResourceIds.noises).childCount
        for (idx in 0 until noiseCount) {
            // Every direct child of the noises layout must be a ViewGroup, or this cast throws.
            val row = findViewById<LinearLayout>(ResourceIds.noises).getChildAt(idx) as ViewGroup
            row.setOnClickListener(clickListener)
            // For example, the third row gets tag 2, which selects the white noise entries in each
            // array.
            row.tag = idx
            val childCount = row.childCount
            for (cIdx in 0 until childCount) {
                val child = row.getChildAt(cIdx)
                // Every TextView in a row gets the same name and color, limited to one line.
                if (child is TextView) {
                    child.setTextColor(textColor)
                    child.maxLines = 1
                    child.setText(noiseNameResIds[idx])
                } else if (child is ImageView) {
                    child.setImageResource(noiseImageResIds[idx])
                }
            }
        }
    }

    /**
     * The View parameter is not used; -1 makes finishWithAction cancel without data.
     */
    fun closeIt(v: View) {
        finishWithAction(-1)
    }

    /**
     * Sets the result that is returned to the MainActivity and finishes.
     *
     * @param action chosen action; a negative value cancels without data.
     */
    fun finishWithAction(action: Int) {
        val responseIntent: Intent?
        val resultCode: Int
        // For example, -1 gives RESULT_CANCELED with no intent, and 0 gives RESULT_OK with an
        // "action" extra of 0.
        if (action < 0) {
            responseIntent = null
            resultCode = Activity.RESULT_CANCELED
        } else {
            responseIntent = Intent()
            responseIntent.putExtra("action", action)
            resultCode = Activity.RESULT_OK
        }
        setResult(resultCode, responseIntent)
        finish()
    }

    /**
     * Runs once each time onStart posts it, and reads the shared scrollPosition.
     */
    private class ScrollTask(private val activity: NoiseActivity) : Runnable {
        override fun run() {
            activity.findViewById<ScrollView>(ResourceIds.scroller).scrollY = scrollPosition
        }
    }

    companion object {
        /**
         * Starts at 0, so the first opening shows the top of the list.
         */
        var scrollPosition = 0
            private set
        /** Sound for each button. */
        val soundResIds: Array<Int> = arrayOf(
            R.raw.sound_20_20k,
            R.raw.sound_20_200,
            R.raw.sound_white_noise,
            R.raw.sound_pink_noise,
            R.raw.sound_brown_noise,
            R.raw.sound_gray_noise,
            R.raw.sound_blue_noise,
            R.raw.sound_purple_noise,
            R.raw.sound_illuzion
        )
        /** Matching name resource IDs for each noise sound. */
        val noiseNameResIds: Array<Int> = arrayOf(
            R.string.noise_20_10k,
            R.string.noise_20_200,
            R.string.noise_white,
            R.string.noise_pink,
            R.string.noise_brown,
            R.string.noise_grey,
            R.string.noise_blue,
            R.string.noise_purple,
            R.string.noise_illusion
        )
        /** Matching visual drawable resources for each noise button. */
        private val noiseImageResIds: Array<Int> = arrayOf(
            R.drawable.noise_moved,
            R.drawable.noise_moved,
            R.drawable.noise_white,
            R.drawable.noise_pink,
            R.drawable.noise_brown,
            R.drawable.noise_grey,
            R.drawable.noise_blue,
            R.drawable.noise_purple,
            R.drawable.noise_moved
        )
        /** Spectrum resources paired with each sound above. */
        val spectrumResIds: Array<Int> = arrayOf(
            R.raw.spec_20_20k,
            R.raw.spec_20_200,
            R.raw.spec_white_noise,
            R.raw.spec_pink_noise,
            R.raw.spec_brown_noise,
            R.raw.spec_gray_noise,
            R.raw.spec_blue_noise,
            R.raw.spec_purple_noise,
            R.raw.spec_illuzion
        )

        /**
         * Lets the listener in this package trigger the private showLoading.
         */
        internal fun startLoading(activity: NoiseActivity) {
            activity.showLoading()
        }
    }
}
