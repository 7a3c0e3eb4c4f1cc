/*
 * Loads saved options into shared static settings once per process and applies the saved
 * orientation on every activity creation, with keyboard helpers that swallow any exception. The
 * companion object holds state that all subclasses share. The `initialized` flag makes the
 * preference read and screen measurement run only in the first created activity. Later activities
 * reuse the values already in memory.
 */
package ru.talrolor.furie

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import ru.talrolor.furie.peak.AudioCapture
import ru.talrolor.furie.peak.Spectrum

@SuppressLint("Registered")
open class BaseActivity: AppCompatActivity() {

    val activity: Activity
        get() {
            return this
        }

    fun showKeyboard(ed: EditText) {
        try {
            ed.requestFocus()
            val keyboard = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            keyboard.showSoftInput(ed, 0)
        } catch (ignore: Exception) {
        }
    }

    /**
     * Preferences are read only while `initialized` is false. Because that flag is static, later
     * activities never reread the "options" file and use whatever the companion and capture
     * classes currently hold.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (!initialized)
        {
            sharedPreference = getSharedPreferences("options", MODE_PRIVATE)
            landscape = sharedPreference.getBoolean("landscape", true)
            whiteTheme = sharedPreference.getBoolean("whiteTheme", true)
            // Stored full-scale values are scaled down by 5%, so the default `dbel16` of 10.0
            // becomes 9.5 and the default `dbel8` of 1.0 becomes 0.95.
            AudioCapture.fullScale8 = 0.95f * sharedPreference.getFloat("dbel8", 1.0f)
            AudioCapture.fullScale16 = 0.95f * sharedPreference.getFloat("dbel16", 10.0f)
            AudioCapture.useAltRates = sharedPreference.getBoolean("extend", false)
            // The "hq" option selects two capture channels, otherwise one.
            AudioCapture.channels = if (sharedPreference.getBoolean("hq", false)) 2 else 1
            Spectrum.linear = sharedPreference.getBoolean("flat", false)
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val widthPixels = displayMetrics.widthPixels
            // Screens 400 px wide or narrower keep the default of 400. Wider screens get 90% of
            // their width, capped at 800: 600 px gives 540, and 1080 px gives 972, which becomes
            // 800.
            if (widthPixels > 400)
                maxWidth = (widthPixels * 0.90f).toInt()
            if (maxWidth > 800)
                maxWidth = 800
        }
        initialized = true
        super.onCreate(savedInstanceState)
        // Orientation is applied after `super.onCreate`, on every creation, not only the first.
        updateOrientation()
    }

    val myLocale: Locale
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales.get(0)
        } else {
            @Suppress("DEPRECATION")
            resources.configuration.locale
        }

    fun hideKeyboard() {
        try {
            val currentFocus = currentFocus
            if (currentFocus != null) {
                val keyboard = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                keyboard.hideSoftInputFromWindow(currentFocus.windowToken, 0)
            }
        } catch (ignore: java.lang.Exception) {
        }
    }

    /**
     * Returns true only when it changed the requested orientation to match the flag. A false
     * `landscape` means reverse landscape, not portrait. Otherwise it re-applies the matching
     * orientation and returns false, which is also the result when an exception is swallowed.
     */
    fun updateOrientation(): Boolean {
        try {
            // force landscape mode
            if (BaseActivity.landscape && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                return true
            }
            if (!BaseActivity.landscape && requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                return true
            }
            // keep the current orientation and sync the flag with it
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                BaseActivity.landscape = true
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                BaseActivity.landscape = false
            }
        } catch (_: Exception) {
        }
        return false
    }

    companion object {
        /**
         * Static, so it survives across activity instances for the life of the process.
         */
        private var initialized = false
        lateinit var sharedPreference: SharedPreferences
        var landscape = true
        var whiteTheme = true
        /**
         * Can be set only inside this class, from the width measured in `onCreate`.
         */
        var maxWidth = 400
            private set
    }
}
