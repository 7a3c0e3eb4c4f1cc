/*
 * Lets the user pick an audio input and an audio output from the devices the system reports, on
 * API 23 and up. The device arrays and the chosen indices live in the companion object, so they
 * outlive each screen, and the rest of the app reads them through selectedInputDevice,
 * selectedOutputDevice and hasSelectedDevice. onCreate refills both arrays, builds spinner labels
 * with "Default" at position 0, and restores the last committed choice. setInputIndex and
 * setOutputIndex only hold pending spinner positions. changeAudioSources commits them and finishes
 * with RESULT_OK; any other close keeps the RESULT_CANCELED set at start.
 */
package ru.talrolor.furie.microphones

import android.app.Activity
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import ru.talrolor.furie.BaseActivity
import ru.talrolor.furie.ResourceIds
import ru.evvotec.spectrum.R

class AudioSettingsActivity : BaseActivity() {

    companion object {
        /**
         * These arrays are shared by every instance of the screen and are replaced on each
         * onCreate on API 23+. Indices stored earlier therefore point into whatever array is
         * current.
         */
        private var inputDevices = arrayOf<AudioDeviceInfo>()
        private var outputDevices = arrayOf<AudioDeviceInfo>()

        /**
         * -1 means no device is chosen ("Default"); any other value is an index into the matching
         * device array.
         */
        private var selectedInputIndex = -1
        private var selectedOutputIndex = -1

        /**
         * Gives the label that follows the product name in a spinner row; any type not listed here
         * gives "Unknown".
         */
        private fun getTypeName(type: Int): String {
            return when (type) {
                AudioDeviceInfo.TYPE_UNKNOWN -> "Undefined"
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Small Speaker"
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "Builtin Speaker"
                AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Cable Headset"
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "Cable Headphones"
                AudioDeviceInfo.TYPE_LINE_ANALOG -> "Analog Connection"
                AudioDeviceInfo.TYPE_LINE_DIGITAL -> "Digital Connection"
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Bluetooth Telephony"
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "Bluetooth A2DP"
                AudioDeviceInfo.TYPE_HDMI -> "HDMI Connection"
                AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI Audio Return"
                AudioDeviceInfo.TYPE_USB_DEVICE -> "USB audio device"
                AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB accessory"
                AudioDeviceInfo.TYPE_DOCK -> "Dock"
                AudioDeviceInfo.TYPE_FM -> "FM Radio"
                AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Builtin Microphone"
                AudioDeviceInfo.TYPE_FM_TUNER -> "FM Tunner"
                AudioDeviceInfo.TYPE_TV_TUNER -> "TV Tuner"
                AudioDeviceInfo.TYPE_TELEPHONY -> "Telephony Network"
                AudioDeviceInfo.TYPE_AUX_LINE -> "AUX"
                AudioDeviceInfo.TYPE_IP -> "IP Device"
                AudioDeviceInfo.TYPE_BUS -> "Audio Bus"
                AudioDeviceInfo.TYPE_USB_HEADSET -> "USB Headset"
                AudioDeviceInfo.TYPE_HEARING_AID -> "Hearing Aid"
                else -> "Unknown"
            }
        }

        fun getInputDevices() = inputDevices

        fun getOutputDevices() = outputDevices

        /**
         * This is null when nothing is chosen, or when the stored index no longer fits the current
         * array. For example, index 3 after the list has shrunk to 2 devices gives null.
         */
        val selectedInputDevice: AudioDeviceInfo?
            get() = when {
                selectedInputIndex < 0 -> null
                selectedInputIndex >= getInputDevices().size -> null
                else -> getInputDevices()[selectedInputIndex]
            }

        val selectedOutputDevice: AudioDeviceInfo?
            get() = when {
                selectedOutputIndex < 0 -> null
                selectedOutputIndex >= getOutputDevices().size -> null
                else -> getOutputDevices()[selectedOutputIndex]
            }

        /**
         * This is always false below API 23; from API 23 on it is true when at least one direction
         * has a valid selection.
         */
        val hasSelectedDevice: Boolean
            get() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
                return selectedInputDevice != null || selectedOutputDevice != null
            }
    }

    /**
     * Commits the pending spinner positions: position 2 becomes device index 1, and position 0
     * becomes -1, which the getters read as no selection.
     */
    fun changeAudioSources(view: View) {
        // Spinner position 0 is "Default", so device indices are shifted by one
        selectedInputIndex = inputIndex - 1
        selectedOutputIndex = outputIndex - 1
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    private var inputNames = arrayOf<String>()
    private var outputNames = arrayOf<String>()

    /**
     * Starts from the shared selection, so a reopened screen shows the last committed choice; -1
     * becomes position 0, "Default".
     */
    private var inputIndex = selectedInputIndex + 1
    private var outputIndex = selectedOutputIndex + 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is the result until changeAudioSources replaces it, so back or closeIt reports
        // cancelled.
        setResult(Activity.RESULT_CANCELED, null)
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            inputDevices = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            outputDevices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            if (inputDevices == null) inputDevices = arrayOf()
            if (outputDevices == null) outputDevices = arrayOf()
            // With fewer than two devices in each direction there is nothing to choose, so the
            // screen closes with a message. For example, 1 input and 1 output closes; 1 input and
            // 2 outputs stays open.
            if (inputDevices.size < 2 && outputDevices.size < 2) {
                finish()
                Toast.makeText(this, R.string.micro_not_need, Toast.LENGTH_SHORT).show()
                return
            }
            // The labels are one longer than the device array: index 0 is "Default" and index i
            // names device i-1. A device whose isSource is false shows "_" but keeps its slot, so
            // spinner positions stay aligned with device indices.
            inputNames = Array(inputDevices.size + 1) {
                when {
                    it == 0 -> "Default"
                    inputDevices[it - 1].isSource -> inputDevices[it - 1].productName.toString() + " " + getTypeName(inputDevices[it - 1].type)
                    else -> "_"
                }
            }
            // Outputs follow the same layout as inputs, with isSink deciding between a real name
            // and "_".
            outputNames = Array(outputDevices.size + 1) {
                when {
                    it == 0 -> "Default"
                    outputDevices[it - 1].isSink -> outputDevices[it - 1].productName.toString() + " " + getTypeName(outputDevices[it - 1].type)
                    else -> "_"
                }
            }
            setContentView(R.layout.activity_audio_settings)
            val layoutResId: Int
            val adapter: ArrayAdapter<String>
            // The theme picks the background colour and the spinner row layout; the input spinner
            // gets its adapter inside each branch, and the output adapter is attached after.
            if (BaseActivity.whiteTheme) {
                findViewById<LinearLayout>(ResourceIds.audio_seeker).setBackgroundColor(0xFFEEEEEE.toInt())
                layoutResId = R.layout.spinner_dropdown_white
                ArrayAdapter<String>(this, R.layout.spinner_dropdown_white, inputNames).run {
                    setDropDownViewResource(R.layout.spinner_dropdown_white)
                    findViewById<Spinner>(ResourceIds.spinner_in).adapter = this
                }
                adapter = ArrayAdapter(this, R.layout.spinner_dropdown_white, outputNames)
            } else {
                findViewById<LinearLayout>(ResourceIds.audio_seeker).setBackgroundColor(0xFF222222.toInt())
                layoutResId = R.layout.spinner_dropdown_black
                ArrayAdapter<String>(this, R.layout.spinner_dropdown_black, inputNames).run {
                    setDropDownViewResource(R.layout.spinner_dropdown_black)
                    findViewById<Spinner>(ResourceIds.spinner_in).adapter = this
                }
                adapter = ArrayAdapter(this, R.layout.spinner_dropdown_black, outputNames)
            }
            adapter.setDropDownViewResource(layoutResId)
            findViewById<Spinner>(ResourceIds.spinner_out).adapter = adapter
            // Restored positions are reset to "Default" when the device list has changed size
            // since the last commit, e.g. stored position 4 with only 3 labels.
            if (inputIndex < 0 || inputIndex >= inputNames.size)
                inputIndex = 0
            if (outputIndex < 0 || outputIndex >= outputNames.size)
                outputIndex = 0
            findViewById<Spinner>(ResourceIds.spinner_in).setSelection(inputIndex)
            findViewById<Spinner>(ResourceIds.spinner_in).onItemSelectedListener = MicrophoneSelectListener(this)

            findViewById<Spinner>(ResourceIds.spinner_out).setSelection(outputIndex)
            findViewById<Spinner>(ResourceIds.spinner_out).onItemSelectedListener = OutputDeviceSelectListener(this)
        } else {
            // AudioManager.getDevices needs API 23, so older devices close the screen with a
            // message.
            finish()
            Toast.makeText(this, R.string.micro_selection, Toast.LENGTH_SHORT).show()
        }
    }

    fun closeIt(view: View) {
        finish()
    }

    /**
     * This changes no shared state; only changeAudioSources copies it into the companion object.
     */
    fun setInputIndex(index: Int) {
        inputIndex = index
    }

    fun setOutputIndex(index: Int) {
        outputIndex = index
    }

}
