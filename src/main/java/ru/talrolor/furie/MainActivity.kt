package ru.talrolor.furie

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Process
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.ScatterData
import com.github.mikephil.charting.data.ScatterDataSet
import kotlin.jvm.internal.Ref
import ru.evvotec.spectrum.R
import ru.talrolor.furie.calibration.Calibration
import ru.talrolor.furie.chart.CrosshairRenderer
import ru.talrolor.furie.chart.HighlightRenderer
import ru.talrolor.furie.chart.MarkerView
import ru.talrolor.furie.help.HelpActivity
import ru.talrolor.furie.idle.SpectrumState
import ru.talrolor.furie.lang.LangActivity
import ru.talrolor.furie.microphones.AudioSettingsActivity
import ru.talrolor.furie.peak.AudioCapture
import ru.talrolor.furie.peak.CalibrationCurve
import ru.talrolor.furie.peak.PeakTracker
import ru.talrolor.furie.peak.Spectrum
import ru.talrolor.furie.rec.PlaybackState
import ru.talrolor.furie.rec.RecordsActivity
import ru.talrolor.furie.rec.StoreRecord
import ru.talrolor.furie.sounds.NoiseActivity
import ru.talrolor.furie.sounds.SoundManager
import ru.talrolor.furie.tone.ToneActivity
import ru.talrolor.furie.tone.ToneEngine
import java.util.Locale

/**
 * The main screen: the live spectrum of what the microphone hears, or the notes in it, with the
 * averaged series, peaks, reference spectrum and records drawn beside it.
 */
class MainActivity : BaseActivity() {

    /** Slot of AudioCapture.levels that the newest frame is in; -1 before the first frame. */
    var currentAudioIndex = -1
    /** How far smoothSteps still has to move to reach the chosen preset; negative lowers it. */
    var pendingSteps = 0
    lateinit var recordButton: CompoundButton
    val spectrumView: Spectrum
        get() = Spectrum.getInstance()
    /** One vertical seek bar per calibration point, tagged with the point index. */
    val calibrationSeekBars = ArrayList<SeekBar>()

    /** Takes the capture's frames; each frame drops what is queued on it, so tasks go on the chart's. */
    private lateinit var handler: MessageHandler
    /** Frames left of the settling after the capture starts or noise subtraction is switched on. */
    private var countdown = 0
    private val audio = LiveCapture()
    /** The user wants live capture (the start/stop button, a tap on the chart). */
    private var live = true
    private val tracker = PeakTracker()
    private var avgValues = FloatArray(0)
    /** The newest frame's band values, corrected by the calibration curve. */
    private var corrected = FloatArray(0)
    private var recordedFrames = false
    private val viewCache = HashMap<Int, View?>()
    private lateinit var chart: CombinedChart
    private lateinit var avgDataSet: LineDataSet
    private lateinit var referenceDataSet: LineDataSet
    private lateinit var histogramDataSet: LineDataSet
    private lateinit var onlineDataSet: LineDataSet
    private lateinit var peaksDataSet: ScatterDataSet

    /** The live capture: the AudioCapture thread that feeds this screen. */
    inner class LiveCapture {
        private var thread: AudioCapture? = null

        /**
         * Opens the microphone (the first rate and format it accepts), sets the spectrum, notes
         * and calibration curve up for it, and starts capturing.
         */
        fun start() {
            // Returns without a thread when already capturing or without the microphone
            // permission; onRequestPermissionsResult starts it again once the permission is
            // granted.
            if (isActive() || ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) return
            // When no rate and format is accepted, nothing is set up and isActive stays false.
            if (!AudioCapture.initRecorder()) return
            // The tables are sized to the new bin count before the thread can post its first
            // frame.
            configureSpectrum()
            SpectrumState.analyzer.updateBands()
            // The handler is set before the thread starts, so every frame of this capture reaches
            // this screen.
            AudioCapture.setHandler(handler)
            currentAudioIndex = -1
            countdown = SETTLING_FRAMES
            // A new capture settles for SETTLING_FRAMES frames before the averaging and held
            // maxima start again.
            thread = AudioCapture().also { it.start() }
        }

        /** Stops capturing and releases the AudioRecord. */
        fun stop() {
            AudioCapture.stopRecording()
            // Waits at most one second for the thread. The reference is dropped either way, so
            // isActive reports false afterwards.
            thread?.join(1000)
            thread = null
        }

        fun isActive(): Boolean = thread?.isAlive == true

        /** Frames that the capture has posted and the screen has not shown yet. */
        fun getQueued(): Int = if (handler.hasMessages(1)) 1 else 0

        /** Opens the microphone again, on the input and with the settings chosen now. */
        fun restart() {
            stop()
            // With started cleared, updateStatus does not reopen the microphone by itself. Only
            // the start below does, and only while live.
            AudioCapture.started = false
            if (live) start()
        }
    }

    /**
     * getOrPut also runs the lookup when the stored value is null, so an id missing from the
     * layout is looked up again on every call.
     */
    fun findViewCached(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }

    private fun button(id: Int): CompoundButton = findViewCached(id) as CompoundButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        handler = MessageHandler(this)
        recordButton = button(ResourceIds.imageButtonRecord)
        // The theme is handed on before the chart and buttons are built from it.
        PeakTracker.Companion.apply(whiteTheme)
        SpectrumState.analyzer.setBrightMode(whiteTheme)
        // The same stored index picks from both arrays, so they must have the same length and
        // order.
        val notesIndex = sharedPreference.getInt("notesIndex", resources.getInteger(R.integer.active_notes))
        SpectrumState.analyzer.setNoteNames(resources.getStringArray(R.array.notes_items)[notesIndex],
                resources.getStringArray(R.array.notes_dies)[notesIndex], notesIndex == 5 || notesIndex == 6)
        tracker.setWindowSize(5).setPeakDetect(true)
        // A new screen starts live: nothing is held (the analyzer's hold outlives the last screen).
        SpectrumState.analyzer.setPeakHold(false)
        setupChart()
        setupButtons()
        applyTheme()
        // The flag is stored before the dialog is posted, so the dialog appears at most once, even
        // if it is never seen.
        if (!sharedPreference.getBoolean("startDialog", false)) {
            sharedPreference.edit().putBoolean("startDialog", true).apply()
            val link = Ref.ObjectRef<String>()
            link.element = getString(R.string.y_video)
            chart.post(StartDialogTask(this, link))
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
    }

    private fun setupChart() {
        chart = findViewCached(ResourceIds.chart) as CombinedChart
        // The raw series lives in the companion, so each new screen replaces the one the last
        // screen drew into.
        rawDataSet = LineDataSet(ArrayList(), "spectrum").apply { color = accentColor }
        avgDataSet = LineDataSet(ArrayList(), "average").apply { color = 0xFFE53935.toInt(); lineWidth = 2f }
        referenceDataSet = LineDataSet(ArrayList(), "reference").apply { color = 0xFF43A047.toInt(); lineWidth = 2f }
        histogramDataSet = LineDataSet(ArrayList(), "record").apply { color = 0xFF8E24AA.toInt(); lineWidth = 2f }
        onlineDataSet = LineDataSet(ArrayList(), "live record").apply { color = 0xFFFB8C00.toInt(); lineWidth = 2f }
        peaksDataSet = ScatterDataSet(ArrayList(), "peaks").apply {
            color = 0xFFE53935.toInt()
            setShapeRenderer(HighlightRenderer())
            setScatterShapeSize(16f)
            setScatterShapeHoleRadius(3f)
        }
        chart.data = CombinedData().apply {
            // The raw series must stay first: updateRawChart highlights data set index 0.
            setData(LineData(rawDataSet, avgDataSet, referenceDataSet, histogramDataSet, onlineDataSet))
            setData(ScatterData(peaksDataSet))
        }
        chart.axisLeft.setValueFormatter(LabelFormatter.INSTANCE)
        chart.xAxis.setValueFormatter(RoundedValueFormatter.INSTANCE)
        chart.setMarker(MarkerView(this, R.layout.marker_view))
        chart.setOnChartGestureListener(ChartGestureListener(this))
    }

    private fun setupButtons() {
        val clicks = mapOf(
            ResourceIds.imageButtonPlay to { toggleCapture() },
            ResourceIds.imageButtonPeak to { toggleHold() },
            ResourceIds.imageButtonNoise to { toggleNoiseSubtraction() },
            ResourceIds.imageButtonNotes to { toggleNotes() },
            ResourceIds.imageButtonRecord to { toggleRecording() },
            ResourceIds.imageButtonPlayMus to { open(RecordsActivity::class.java, REQUEST_RECORDS, true) },
            ResourceIds.imageButtonGraphList to { open(RecordsActivity::class.java, REQUEST_RECORDS, false) },
            ResourceIds.imageButtonNoiseList to { open(NoiseActivity::class.java, REQUEST_NOISE, true) },
            ResourceIds.imageButtonCompare to { open(NoiseActivity::class.java, REQUEST_NOISE, false) },
            ResourceIds.imageButtonTone to { open(ToneActivity::class.java, REQUEST_TONE, true) },
            ResourceIds.imageButtonMic to { open(AudioSettingsActivity::class.java, REQUEST_DEVICES, true) },
            ResourceIds.imageButtonHelp to { open(HelpActivity::class.java, REQUEST_OTHER, true) },
            ResourceIds.imageButtonLang to { open(LangActivity::class.java, REQUEST_OTHER, true) },
            ResourceIds.imageButtonCalibr to { toggleCalibration() },
            ResourceIds.imageButtonMore to { toggleOptions() },
            ResourceIds.imageButtonOrient to { switchOrientation() },
            ResourceIds.imageButtonBW to { switchTheme() },
            ResourceIds.imageButtonLinearScale to { switchLinearScale() },
            ResourceIds.imageButtonExtend to { switchExtendedRates() },
            ResourceIds.imageButtonQuality to { switchChannels() },
            ResourceIds.buttonCalibrOK to { saveCalibration() },
            ResourceIds.buttonCalibrReset to { CalibrationCurve.getInstance().reset(); placeCalibrationBars() },
            ResourceIds.buttonCalibrNorm to { CalibrationCurve.getInstance().autoAlign(); placeCalibrationBars() })
        // Every id in the map must exist in this layout, or building the screen throws.
        for ((id, action) in clicks) findViewCached(id)!!.setOnClickListener { action() }
        (findViewCached(ResourceIds.seekBar) as SeekBar).apply {
            // This is the inverse of setPreset: smoothTarget 4 puts the bar at 3. smoothTarget
            // outlives the screen, so a recreated screen shows the same preset.
            progress = smoothTarget - 1
            setOnSeekBarChangeListener(ProgressSeekListener(this@MainActivity))
        }
    }

    private fun open(screen: Class<out Activity>, request: Int, sound: Boolean) {
        startActivityForResult(Intent(this, screen).putExtra("sound", sound), request)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is asked for, so only the first result is read. The capture starts
        // only if the user still wants it live.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && live) setRecording(this, true)
    }

    override fun onResume() {
        super.onResume()
        // onPause always stops the capture, but live is kept, so a capture the user stopped stays
        // stopped after resuming.
        if (live) audio.start()
        updateStatus(this)
    }

    override fun onPause() {
        super.onPause()
        audio.stop()
        sharedPreference.edit().putFloat("dbel8", AudioCapture.fullScale8)
                .putFloat("dbel16", AudioCapture.fullScale16).apply()
    }

    override fun onStop() {
        super.onStop()
        // Configuration changes keep the sounds playing. Only really leaving the screen stops
        // them.
        if (!isChangingConfigurations) stopSounds()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving the program ends its process once the screen is gone.
        if (isFinishing) chart.postDelayed(KillProcessTask(Process.myPid()), 300)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // -1 stands for both a missing result and a missing extra.
        val action = data?.getIntExtra("action", -1) ?: -1
        when (requestCode) {
            // The branches are checked in order: a cancelled result does nothing, action 2 clears
            // the reference, any other non-negative action redraws it.
            REQUEST_NOISE -> when {
                resultCode != RESULT_OK -> Unit
                action == 2 -> referenceDataSet.clear()
                action >= 0 -> showReference()
            }
            REQUEST_RECORDS -> if (resultCode == RESULT_OK && StoreRecord.instance.getReady()) showRecord()
            REQUEST_DEVICES -> if (resultCode == RESULT_OK) {
                // restart sets the spectrum up only when live, so the new input's curve is loaded
                // here in any case.
                audio.restart()
                loadCalibration()
            }
        }
        updateStatus(this)
    }

    private fun stopSounds() {
        SoundManager.player.stopAll()
        PlaybackState.controller.stopPlayback()
        ToneEngine.generator.releaseTrack()
    }

    /** Spectrum tables for the capture's frame size, and the calibration curve over their bands. */
    private fun configureSpectrum() {
        // The spectrum is configured before the curve is loaded, because the curve is loaded for
        // Spectrum.bandCount.
        spectrumView.configure(AudioCapture.getBinCount())
        loadCalibration()
        // Emptied so the next frame seeds the average at the new band count, instead of blending
        // with old bands.
        avgValues = FloatArray(0)
        chart.fitScreen()
    }

    /** Each input keeps its own curve: the one chosen in the audio settings, or the default one. */
    private fun loadCalibration() {
        val curve = CalibrationCurve.getInstance()
        curve.load(Spectrum.bandCount, AudioSettingsActivity.hasSelectedDevice, sharedPreference)
        // A stored curve that loads is applied; with none (or a broken one) the curve stays flat.
        if (CalibrationCurve.getPresetIndex() > 0) curve.setEnabled(true)
        // The bars are re-placed only once the panel has built them.
        if (calibrationSeekBars.isNotEmpty()) placeCalibrationBars()
    }

    private fun applyTheme() {
        val text = if (whiteTheme) Color.DKGRAY else Color.LTGRAY
        findViewCached(ResourceIds.parentLay)?.setBackgroundColor(if (whiteTheme) 0xFFEEEEEE.toInt() else 0xFF222222.toInt())
        chart.xAxis.textColor = text
        chart.axisLeft.textColor = text
        (findViewCached(ResourceIds.textView) as TextView).setTextColor(text)
        peaksDataSet.setScatterShapeHoleColor(if (whiteTheme) Color.WHITE else Color.BLACK)
    }

    /**
     * The newest frame: the spectrum's band values corrected by the calibration curve, or in
     * notes mode the active notes' levels; the strongest one is highlighted.
     */
    fun updateRawChart() {
        val entries = ArrayList<Entry>()
        if (SpectrumState.analyzer.isEnabled()) {
            SpectrumState.analyzer.process(spectrumView.magnitudes)
            val first = SpectrumState.analyzer.getFirstBandIndex()
            val levels = SpectrumState.analyzer.getOutputLevels()
            for (band in first until first + SpectrumState.analyzer.getActiveBandCount()) {
                // x counts from the first active band, so x 0 is that band; strongestFrequency
                // adds the offset back.
                entries.add(Entry((band - first).toFloat(), levels[band]))
            }
            // The full levels array is stored, without positions.
            storeFrame(levels, null)
        } else {
            // corrected is the value the latest updateAvgChart computed. Before the first one it
            // is empty, and the series gets no entries.
            for (i in corrected.indices) entries.add(Entry(i.toFloat(), corrected[i]))
        }
        rawDataSet.values = entries
        var best: Entry? = null
        // Only a strictly positive value can win, and the first of equal maxima is kept. With no
        // positive value nothing is highlighted.
        for (e in entries) if (e.y > (best?.y ?: 0f)) best = e
        if (best == null) chart.highlightValues(null) else chart.highlightValue(best.x, 0)
        chart.notifyDataSetChanged()
        updateStatus(this)
    }

    /**
     * The averaged series: PeakTracker smooths the frame over its window and finds the peaks and
     * the colour; the series averages the smoothed values over smoothSteps frames.
     */
    fun updateAvgChart() {
        if (pendingSteps > 0) {
            // smoothSteps grows by one per frame until it reaches the preset.
            smoothSteps++
            pendingSteps--
        }
        val notes = SpectrumState.analyzer.isEnabled()
        avgDataSet.isVisible = !notes
        peaksDataSet.isVisible = !notes
        // The copy is what is corrected, so whatever the correction does to its argument leaves
        // the spectrum's bandValues unchanged.
        corrected = CalibrationCurve.getInstance().applyCorrection(spectrumView.bandValues.copyOf())
        if (notes) {
            showColor(SpectrumState.analyzer.getRedValue(), SpectrumState.analyzer.getGreenValue(), SpectrumState.analyzer.getBlueValue())
        } else {
            tracker.process(corrected, spectrumView.bandCentroids)
            val smoothed = tracker.getValues()
            // Reseeds on the first frame and after configureSpectrum empties the average.
            if (avgValues.size != smoothed.size) avgValues = smoothed.copyOf()
            // Moves 1/smoothSteps of the way toward the new frame. With smoothSteps 4, a value of
            // 10 and a frame of 18 give 12. With smoothSteps 1 the series equals the frame.
            for (i in avgValues.indices) avgValues[i] += (smoothed[i] - avgValues[i]) / smoothSteps
            val avg = ArrayList<Entry>(avgValues.size)
            val peaks = ArrayList<Entry>()
            val at = tracker.getPositions()
            for (i in avgValues.indices) {
                avg.add(Entry(at[i], avgValues[i]))
                // A negative peak value marks a band with no peak, and that band gets no marker.
                if (tracker.getPeaks()[i] >= 0f) peaks.add(Entry(at[i], tracker.getPeaks()[i]))
            }
            avgDataSet.values = avg
            peaksDataSet.values = peaks
            showColor(tracker.getRedByte(), tracker.getGreenByte(), tracker.getBlueByte())
            storeFrame(tracker.getValues(), at)
            // A reference that is shown is rescaled every frame to the live level.
            if (referenceDataSet.entryCount > 0) showReference()
        }
        // One CountdownTask is posted per frame while settling.
        if (countdown > 0) chart.post(CountdownTask(this))
        chart.notifyDataSetChanged()
    }

    private fun showColor(red: Int, green: Int, blue: Int) {
        findViewCached(ResourceIds.colorFrame)?.setBackgroundColor(Color.rgb(red, green, blue))
    }

    /** While settling, the averaged series follows the newest frame instead of averaging. */
    fun stepAvgForward() {
        // Right after configureSpectrum the sizes differ, and nothing is copied until the next
        // frame reseeds.
        if (avgValues.size == tracker.getValues().size) tracker.getValues().copyInto(avgValues)
    }

    /** While settling, the level axis follows the newest frame. */
    fun stepRawForward() {
        chart.fitScreen()
        updateStatus(this)
    }

    /** After settling the averaging starts again from one frame and grows to the preset. */
    fun resetAvgChart() {
        smoothSteps = 1
        // The averaging ramps back up. With a preset of 4 it runs 1, 2, 3, 4 over the next frames.
        pendingSteps = smoothTarget - 1
        avgValues = tracker.getValues().copyOf()
    }

    /** After settling the held maxima start again from the settled frames. */
    fun resetRawChart() {
        tracker.reset()
        SpectrumState.analyzer.resetPeaks()
        chart.fitScreen()
        updateStatus(this)
    }

    /**
     * Frames go to the record while StoreRecord records (its end asks for the record's name), and
     * are compared with the loaded record while one is.
     */
    private fun storeFrame(values: FloatArray, positions: FloatArray?) {
        val store = StoreRecord.instance
        if (store.getRecording()) {
            store.recordFrame(values, positions, AudioCapture.msPerFrame, tracker.windowSize)
            recordedFrames = true
            // The store can end the recording itself while taking a frame. The name is then asked
            // for at once.
            if (!store.getRecording()) askRecordName()
        }
        onlineDataSet.isVisible = store.getReady()
        if (store.getReady()) {
            store.addOnlineFrame(values, positions, AudioCapture.msPerFrame, tracker.windowSize)
            // The live histogram is scaled against the same peak level as the loaded one, so the
            // two compare.
            histogramSeries(onlineDataSet, store.getHistogramOnline())
        }
    }

    private fun toggleRecording() {
        val store = StoreRecord.instance
        if (store.getRecording()) {
            store.stopFrames()
            askRecordName()
        } else {
            // Starting a recording drops the loaded record. The posted task stops the capture, and
            // updateStatus reopens it because live is true.
            recordedFrames = false
            store.setReady(false)
            live = true
            chart.post(StartRecordingTask(this))
        }
    }

    /** Saves what was recorded under the name the user gives (or cancels, which drops it). */
    private fun askRecordName() {
        // Both the manual stop and the store's own end come here. The flag makes the dialog appear
        // once, and only after at least one frame was stored.
        if (!recordedFrames) return
        recordedFrames = false
        val name = EditText(this).apply {
            // The default name is "Record N", with N one above the saved count. Locale.ROOT keeps
            // the digits ASCII.
            setText(String.format(Locale.ROOT, "Record %d", StoreRecord.instance.getNames().size + 1))
            selectAll()
        }
        AlertDialog.Builder(this)
            .setTitle("Save record")
            .setView(name)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                StoreRecord.instance.saveRecord(name.text.toString(), false)
                updateStatus(this)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> StoreRecord.instance.stopRecording() }
            .show()
    }

    /** The loaded record's histogram; live frames are compared with it until live capture resumes. */
    private fun showRecord() {
        histogramSeries(histogramDataSet, StoreRecord.instance.getHistogram())
        onlineDataSet.clear()
        chart.notifyDataSetChanged()
    }

    /** Histogram bins (band position, share of the strongest) scaled to the live spectrum's level. */
    private fun histogramSeries(set: LineDataSet, histogram: Array<StoreRecord.Sample>) {
        // The level is at least 1, so with a silent tracker the bins keep their raw shares.
        val level = Math.max(tracker.getPeakValue(), 1f)
        val entries = ArrayList<Entry>()
        // The bins are sorted because the line series needs ascending x. Each bin is drawn as a
        // spike 0, value, 0 at the same x. A share of 0.5 at level 40 peaks at 20.
        for (s in histogram.sortedBy { it.position }) {
            entries.add(Entry(s.position, 0f))
            entries.add(Entry(s.position, s.value * level))
            entries.add(Entry(s.position, 0f))
        }
        set.values = entries
    }

    /** The reference spectrum, scaled so that its mean matches the live mean over its range. */
    private fun showReference() {
        val reference = Calibration.getInstance()
        if (!reference.isReady()) {
            referenceDataSet.clear()
            return
        }
        // A mean that is not positive leaves the amplitudes unscaled.
        val level = if (tracker.getMeanAboveThreshold() > 0f) tracker.getMeanAboveThreshold() else 1f
        val entries = ArrayList<Entry>()
        for (i in 0 until reference.getFrequencies().size) {
            val x = reference.getFrequencies()[i]
            // Negative frequencies are skipped, and only strictly increasing x is kept, so
            // duplicate or backward points are dropped.
            if (x >= 0f && (entries.isEmpty() || x > entries[entries.size - 1].x)) entries.add(Entry(x, reference.getAmplitudes()[i] * level))
        }
        referenceDataSet.values = entries
    }

    private fun toggleCapture() {
        if (audio.isActive()) {
            // live is cleared first, so the posted updateStatus does not reopen the microphone.
            live = false
            stopSounds()
            chart.post(RefreshStateTask(this))
            chart.post { updateStatus(this) }
        } else {
            // The analyzer's hold is set to follow the tracker before capture resumes.
            SpectrumState.analyzer.setPeakHold(tracker.isEnabled())
            setRecording(this, true)
        }
    }

    private fun toggleHold() {
        tracker.toggleEnabled()
        SpectrumState.analyzer.setPeakHold(tracker.isEnabled())
        SpectrumState.analyzer.resetPeaks()
        peaksDataSet.setShapeRenderer(if (tracker.isEnabled()) CrosshairRenderer() else HighlightRenderer())
        updateStatus(this)
    }

    private fun toggleNoiseSubtraction() {
        // Switching the subtraction on settles again: SETTLING_FRAMES frames, then ResetTask.
        if (Spectrum.isSmoothing()) {
            Spectrum.resetSmoothing()
        } else {
            countdown = SETTLING_FRAMES
            chart.post(ResetTask(this))
        }
        updateStatus(this)
    }

    private fun toggleNotes() {
        SpectrumState.analyzer.setEnabled(!SpectrumState.analyzer.isEnabled())
        SpectrumState.analyzer.resetPeaks()
        // The series holds the other mode's entries until the next frame.
        rawDataSet.clear()
        chart.highlightValues(null)
        chart.fitScreen()
        updateStatus(this)
    }

    private fun toggleCalibration() {
        val panel = findViewCached(ResourceIds.calibrations_lay_parent)!!
        if (panel.visibility == View.VISIBLE) {
            panel.visibility = View.GONE
        } else {
            // The panel edits the applied curve, so the correction is on while it is open.
            CalibrationCurve.getInstance().setEnabled(true)
            panel.visibility = View.VISIBLE
            // Posted so the bars are built after the panel has been laid out and has a height.
            findViewCached(ResourceIds.calibrations_lay)!!.post { buildCalibrationBars() }
        }
        updateOptionsPanel()
    }

    /** One vertical seek bar per point: max is the bar's height, the position the point's gain. */
    private fun buildCalibrationBars() {
        val bars = findViewCached(ResourceIds.calibrations_lay) as LinearLayout
        // Before layout the height is 0, so half the screen height is used instead.
        val height = if (bars.height > 0) bars.height else resources.displayMetrics.heightPixels / 2
        bars.removeAllViews()
        calibrationSeekBars.clear()
        for (point in 0 until CalibrationCurve.getPointCount()) {
            val cell = FrameLayout(this).apply { clipChildren = false }
            val bar = SeekBar(this).apply {
                tag = point
                // max is in pixels, so progress is the point's offset in pixels, as getPixelOffset
                // gives it.
                max = height
                // Rotated so the bar runs bottom to top. Its layout width is the cell height, so
                // after rotation it spans the cell; clipChildren false keeps it from being cut to
                // the narrow cell.
                rotation = 270f
                alpha = 0.5f
            }
            cell.addView(bar, FrameLayout.LayoutParams(height, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            bars.addView(cell, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            calibrationSeekBars.add(bar)
        }
        placeCalibrationBars()
    }

    private fun placeCalibrationBars() {
        for (bar in calibrationSeekBars) {
            // The listener is off while the stored position is set, so the change is not taken as
            // a user edit of the curve.
            bar.setOnSeekBarChangeListener(null)
            bar.progress = CalibrationCurve.getInstance().getPixelOffset(bar.tag as Int, bar.max)
            bar.setOnSeekBarChangeListener(ProgressListener(this))
        }
    }

    private fun saveCalibration() {
        CalibrationCurve.getInstance().save(sharedPreference)
        findViewCached(ResourceIds.calibrations_lay_parent)!!.visibility = View.GONE
        updateOptionsPanel()
    }

    private fun toggleOptions() {
        val options = findViewCached(ResourceIds.options)!!
        options.visibility = if (options.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        updateOptionsPanel()
    }

    private fun switchOrientation() {
        landscape = !landscape
        sharedPreference.edit().putBoolean("landscape", landscape).apply()
        updateOrientation()
    }

    private fun switchTheme() {
        whiteTheme = !whiteTheme
        sharedPreference.edit().putBoolean("whiteTheme", whiteTheme).apply()
        // whiteTheme is read while the screen is built, so it is rebuilt to apply the theme.
        recreate()
    }

    private fun switchLinearScale() {
        Spectrum.linear = !Spectrum.linear
        sharedPreference.edit().putBoolean("flat", Spectrum.linear).apply()
        // The spectrum is reconfigured only once a capture has set the bin count.
        if (AudioCapture.started) configureSpectrum()
        updateOptionsPanel()
    }

    private fun switchExtendedRates() {
        AudioCapture.useAltRates = !AudioCapture.useAltRates
        sharedPreference.edit().putBoolean("extend", AudioCapture.useAltRates).apply()
        // The setting is stored first, then the microphone is reopened with it.
        audio.restart()
        updateOptionsPanel()
    }

    private fun switchChannels() {
        AudioCapture.channels = if (AudioCapture.channels == 2) 1 else 2
        sharedPreference.edit().putBoolean("hq", AudioCapture.channels == 2).apply()
        audio.restart()
        updateOptionsPanel()
    }

    /** The options' buttons show the state they switch. */
    fun updateOptionsPanel() {
        // These two show the opposite of the stored flag.
        button(ResourceIds.imageButtonOrient).isChecked = !landscape
        button(ResourceIds.imageButtonBW).isChecked = !whiteTheme
        button(ResourceIds.imageButtonLinearScale).isChecked = Spectrum.linear
        button(ResourceIds.imageButtonExtend).isChecked = AudioCapture.useAltRates
        button(ResourceIds.imageButtonQuality).isChecked = AudioCapture.channels == 2
        button(ResourceIds.imageButtonCalibr).isChecked =
                findViewCached(ResourceIds.calibrations_lay_parent)!!.visibility == View.VISIBLE
        button(ResourceIds.imageButtonMore).isChecked = findViewCached(ResourceIds.options)!!.visibility == View.VISIBLE
    }

    /** The strongest entry of the raw series: "<Hz> Hz", or the note in notes mode; "-" when silent. */
    fun strongestFrequency(): String {
        var best: Entry? = null
        for (e in rawDataSet.values) if (e.y > (best?.y ?: 0f)) best = e
        if (best == null) return "-"
        if (SpectrumState.analyzer.isEnabled()) {
            // x is rounded back to a band and offset by the first active band to get the note
            // index.
            val note = Math.round(best.x) + SpectrumState.analyzer.getFirstBandIndex()
            return SpectrumState.analyzer.noteName(note) + PercentFormatter.INSTANCE.formatPercent(note) +
                    String.format(Locale.ROOT, " %.1f Hz", SpectrumState.analyzer.getBinFrequencies()[note])
        }
        return String.format(Locale.ROOT, "%.0f Hz", Spectrum.bandToFrequency(best.x))
    }

    companion object {
        /**
         * Frames of settling after the capture starts or noise subtraction is switched on.
         */
        private const val SETTLING_FRAMES = 8
        private const val REQUEST_NOISE = 1
        private const val REQUEST_RECORDS = 2
        private const val REQUEST_TONE = 3
        private const val REQUEST_DEVICES = 4
        private const val REQUEST_OTHER = 5
        /** The frame the spectrum is computed from (Fft transforms it in place). */
        var samples = FloatArray(0)
        /** Frames per second of the capture. */
        val frameRate: Int
            get() = Math.max(1, Math.round(1000f / AudioCapture.msPerFrame))
        /** Number of frames the averaged series averages over, at least 1. */
        var smoothSteps = 1
        /** The averaging that the seek bar chose: smoothSteps moves to it. */
        private var smoothTarget = 4
        val accentColor = 0xFF1E88E5.toInt()
        /** The live spectrum's series on the chart. */
        @JvmStatic
        lateinit var rawDataSet: LineDataSet
            private set

        /**
         * Shows the capture's state (or the settling countdown) and the strongest frequency, and
         * sets the buttons to the state they switch. Code 4 reports a change of the averaging.
         */
        @JvmStatic
        @JvmOverloads
        fun updateStatus(activity: MainActivity, code: Int = 0) {
            // The averaging moves from where it is to the new preset: target 8 with smoothSteps 3
            // leaves 5 steps.
            if (code == 4) activity.pendingSteps = smoothTarget - smoothSteps
            // The microphone is reopened only for a live, resumed screen that is not finishing, so
            // it is never reopened from the background.
            if (activity.live && !activity.audio.isActive() && AudioCapture.started && !activity.isFinishing &&
                    activity.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) activity.audio.start()
            val store = StoreRecord.instance
            // The state shown follows this order: stopped, then recording, then settling, then the
            // sample rate.
            val state = when {
                !activity.audio.isActive() -> "stopped"
                store.getRecording() -> "recording"
                activity.countdown > 0 -> String.format(Locale.ROOT, "settling %d", activity.countdown)
                else -> String.format(Locale.ROOT, "%d Hz", AudioCapture.sampleRate)
            }
            (activity.findViewCached(ResourceIds.textView) as TextView).text =
                    String.format(Locale.ROOT, "%s  %s  avg %d", state, activity.strongestFrequency(), smoothSteps)
            activity.button(ResourceIds.imageButtonPlay).isChecked = activity.audio.isActive()
            activity.button(ResourceIds.imageButtonPeak).isChecked = activity.tracker.isEnabled()
            activity.button(ResourceIds.imageButtonNoise).isChecked = Spectrum.isSmoothing()
            activity.button(ResourceIds.imageButtonNotes).isChecked = SpectrumState.analyzer.isEnabled()
            // The record button stays checked while recording and while a loaded record is
            // compared.
            activity.recordButton.isChecked = store.getRecording() || store.getReady()
            activity.updateOptionsPanel()
        }

        /** Live capture on (the microphone feeds the chart, a loaded record is let go) or off. */
        @JvmStatic
        fun setRecording(activity: MainActivity, on: Boolean) {
            activity.live = on
            if (on) {
                // The loaded record and both its series are dropped before live frames start
                // again.
                StoreRecord.instance.setReady(false)
                activity.histogramDataSet.clear()
                activity.onlineDataSet.clear()
                activity.audio.start()
            } else {
                activity.audio.stop()
            }
            updateStatus(activity)
        }

        @JvmStatic
        fun getCountdown(activity: MainActivity): Int = activity.countdown

        @JvmStatic
        fun setCountdown(activity: MainActivity, value: Int) {
            activity.countdown = value
        }

        @JvmStatic
        fun getHandler(activity: MainActivity): MessageHandler = activity.handler

        /** The seek bar's position p chooses averaging over p + 1 frames. */
        @JvmStatic
        fun setPreset(activity: MainActivity, progress: Int) {
            // Position 0 averages over 1 frame.
            smoothTarget = progress + 1
            updateStatus(activity, 4)
        }

        @JvmStatic
        fun getAudio(activity: MainActivity): LiveCapture = activity.audio
    }
}
