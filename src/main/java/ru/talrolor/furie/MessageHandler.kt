/*
 * Turns messages from audio capture into UI updates on `MainActivity`. A `what` of -1 shows an
 * error toast. A `what` of 1 draws the level frame at the current index, 100 steps both charts
 * forward, and 101 resets them. All messages except errors are dropped while capture is stopped or
 * no bands exist.
 */
package ru.talrolor.furie

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import android.widget.Toast
import ru.talrolor.furie.peak.AudioCapture
import ru.talrolor.furie.peak.Spectrum
import ru.talrolor.furie.rec.StoreRecord

@SuppressLint("HandlerLeak")
class MessageHandler(private val owner: MainActivity) : Handler() {

    override fun handleMessage(msg: Message) {
        if (msg.what == -1) {
            // display error message
            Toast.makeText(MyApp.appContext, "Device error", Toast.LENGTH_LONG).show()
            return
        }
        if (!AudioCapture.running) return
        if (Spectrum.bandCount <= 0) return
        val obj = msg.obj
        // Only an Int payload changes the index, so other messages reuse the last one.
        if (obj is Int) {
            owner.currentAudioIndex = obj
        }
        if (owner.currentAudioIndex < 0) return

        // A negative `pendingSteps` lowers `smoothSteps` by one on each message, and the next line
        // keeps it at least 1.
        if (owner.pendingSteps < 0) {
            MainActivity.smoothSteps--; MainActivity.updateStatus(owner, 4)
        }
        if (MainActivity.smoothSteps < 1) MainActivity.smoothSteps = 1
        if (msg.what == 1 && AudioCapture.levels != null) {
            // Skips frames whose index lies beyond the captured levels.
            if (owner.currentAudioIndex < AudioCapture.levels.size) {
                owner.recordButton.isChecked =
                    (StoreRecord.instance.getRecording() || StoreRecord.instance.getReady())
                MainActivity.samples = AudioCapture.levels[owner.currentAudioIndex]
                owner.spectrumView.update()
                owner.updateAvgChart()
                owner.updateRawChart()
            }
        } else if (msg.what == 100) {
            owner.stepAvgForward()
            owner.stepRawForward()
        } else if (msg.what == 101) {
            owner.resetAvgChart()
            owner.resetRawChart()
        }
    }
}
