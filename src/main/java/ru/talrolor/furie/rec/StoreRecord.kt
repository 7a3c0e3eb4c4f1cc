/*
 * Records spectrum peak frames into JSON records kept in shared preferences, reloads them for
 * playback, reduces them to peak histograms and resynthesizes them as 16-bit PCM. Capture runs
 * startRecording, then recordFrame once per analysis frame (it stops itself after the flush
 * interval), then saveRecord, which serializes curArr, pushes the string to the front of
 * storedStrings, persists it and rebuilds names and parsed records. loadRecord parses one record
 * into playArr with values scaled to its peak; synthesize builds sine sums from it, and
 * addOnlineFrame compares live frames against it through a sliding window of the same length.
 * storedStrings, names and recArr share indexes, and reloadRecords keeps them aligned.
 */
package ru.talrolor.furie.rec

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import ru.talrolor.furie.MyApp
import ru.talrolor.furie.idle.SpectrumState
import ru.talrolor.furie.peak.Spectrum
import java.util.ArrayList
import java.util.LinkedList
import kotlin.math.PI
import kotlin.math.max

class StoreRecord {
    /**
     * One captured or loaded spectrum frame: its duration in ms and seconds, its strongest
     * samples, their largest value, and the cumulative end time in seconds that playback compares
     * against.
     */
    class Frame private constructor(val timeMs: Float, val seconds:Float, list: ArrayList<Sample>,
                                    var peak: Float, var playhead: Float, val window: Int, var sorted: Boolean) {
        val samples = ArrayList<Sample>()

        // Copies are detached from the source samples
        init {
            for (s in list) samples.add(Sample(s.value, s.position))
        }

        /**
         * Keeps the passed Sample objects themselves rather than copies, so the caller may clear
         * its list afterwards. It stops after getMaxPeaks() entries; with 13, a 15-entry list
         * keeps its first 13, and peak is the largest value among those kept.
         */
        constructor(timeMs: Float, window: Int, list: LinkedList<Sample>) : this(timeMs, timeMs/1000f, ArrayList(), 0f, 0f, window, false) {
            var peak = 0.0f
            for (i in list) {
                if (i.value > peak) peak = i.value
                this.samples.add(i)
                if (this.samples.size >= getMaxPeaks()) break
            }
            this.sorted = false
            this.peak = peak
        }
        /**
         * Builds a frame from a saved "values" array of {a, i} objects. In note mode each position
         * is rounded and the sample is dropped when it falls outside the analyzer's bin-frequency
         * table, so no later lookup goes out of range. Unsorted input is sorted here, so the frame
         * is always marked sorted.
         */
        constructor(timeMs: Float,  window: Int, sorted:Boolean, jsArr: JSONArray, notes: Boolean)
        : this(timeMs, timeMs/1000f,  ArrayList(), 0f, 0f, window, sorted)
        {
            var peak = 0.0f
            for (i in 0 until jsArr.length()) {
                val sampleObj = jsArr.getJSONObject(i)
                val level = sampleObj.getDouble("a").toFloat()
                if (level > peak) peak = level
                val position = sampleObj.getDouble("i").toFloat()
                if (notes) {
                    val pos = Math.round(position)
                    if (pos < SpectrumState.analyzer.getBinFrequencies().size) {
                        this.samples.add(Sample(level, pos))
                    }
                } else this.samples.add(Sample(level,position))
            }
            this.peak = peak
            if (!sorted) {
                if (this.samples.size > 1) this.samples.sortWith(ValueComparator())
            }
            this.sorted = true
        }

        /**
         * The primary constructor's init rebuilds every sample through the float-position
         * constructor, so each copy is not indexed and starts with bin -1 and zero pending;
         * changing a copy leaves the original unchanged.
         */
        fun copy(): Frame { return Frame(timeMs, seconds, samples, peak, playhead, window, sorted) }
    }

    /**
     * indexed marks a position that is an index (a note or FFT bin index) rather than a plain
     * position; the Int constructor sets it and the Float constructor clears it.
     */
    class Sample private constructor(var value: Float, var position: Float, val indexed: Boolean) {
        constructor (value:Float, position: Float) : this(value, position, false)
        constructor (value:Float, bin: Int) : this(value, bin.toFloat(), true)
        var bin = -1
        var pending = 0.0f
        /**
         * Adds this frame's share of the pending maximum, only for bins computeHistogram has
         * marked as used, then clears pending for the next frame whether or not it was added.
         */
        fun averagePending(count:Int) {
            if (bin >= 0) this.value += pending/count
            pending = 0f
        }
    }

    private var ready = false
    private var recording = false
    private var frameCount = 0
    private var playTotal = 0f
    private var window = 0
    // State recording
    private val storedStrings = LinkedList<String>()
    private val names = ArrayList<String>()
    private val recArr = ArrayList<JSONObject>()
    private val onlineArr = LinkedList<Frame>()
    private val onlineCopyArr = ArrayList<Frame>()
    private val onlineMaxArray = LinkedList<Sample>()
    private val curArr = ArrayList<Frame>()
    private val maxArray = LinkedList<Sample>()
    private val attackTime = 0.3f
    /**
     * Linear fade-in over the first 30% of a frame: for a 1 s frame, 0.15 s gives 0.5 and anything
     * from 0.3 s on gives 1.
     */
    private fun attack (sec: Float, total: Float): Float {
        return if (sec < (total * attackTime)) sec / (total * attackTime) else 1.0f
    }
    /**
     * The mirror fade-out: for a 1 s frame, 0.15 s gives 0.5 and 0.3 s or later gives 0, which
     * lets synthesize skip the previous frame.
     */
    private fun release (sec: Float, total: Float): Float {
        return if (sec < (total * attackTime)) 1.0f - (sec / (total * attackTime)) else 0.0f
    }
    // Realtime playback
    private val playArr = ArrayList<Frame>()
    private var pcmSamples : ShortArray = ShortArray(0)
    private var storedRecords: SharedPreferences
    /**
     * Reads the slots data0 up to data(maxRecords-1); empty or one-character strings are skipped,
     * so gaps between slots close up in memory.
     */
    init {
        storedRecords = MyApp.appContext.getSharedPreferences("records", Context.MODE_PRIVATE)
        storedStrings.clear()
        for (i in 0 until maxRecords) {
            val str = storedRecords.getString("data$i", "") ?: ""
            if (str.length > 1) storedStrings.add(str)
        }
        reloadRecords()
    }
    private fun saveToPrefs() {
        val it = storedStrings.iterator()
        val storedRecordsEditor = storedRecords.edit()
        // Clearing first and renumbering from 0 keeps the saved slots contiguous, so a deleted or
        // evicted record leaves no stale key behind.
        storedRecordsEditor.clear()
        var i = 0
        while (it.hasNext() && i < maxRecords) {
            val next = it.next()
            storedRecordsEditor.putString("data$i", next)
            i++
        }
        storedRecordsEditor.apply()
    }
    /**
     * Returns the record length in ms, or 0 when the index is out of range. window takes the first
     * frame's value and stays -1 when that frame has none.
     */
    fun loadRecord(index: Int, synth: Boolean): Float {
        playTotal=0f; playArr.clear(); window = -1
        if (index >= recArr.size) return 0f
        var peak = 0.0f
        try {
            val rec = recArr[index]
            val frames = rec.getJSONArray("frames")
            for (j in 0 until frames.length()) {
                val frame = frames.getJSONObject(j)
                val deltaTime = frame.getDouble("deltaTime").toFloat()
                val vals  = frame.getJSONArray("values")
                val frameWindow = if (frame.has("window")) frame.getInt("window") else -1
                val notes = if (frame.has("type")) {
                    val ts = frame.getString("type").lowercase() // "isNotes"
                    ts.contains("notes")
                } else false
                if (window < 0) window = frameWindow
                val sorted = if (frame.has("sorted")) frame.getBoolean("sorted") else false
                val playFrame = Frame(deltaTime, frameWindow, sorted, vals, notes)
                if (playFrame.peak > peak) peak = playFrame.peak
                playTotal += deltaTime // ms
                playFrame.playhead = playTotal/1000f // sec
                playArr.add(playFrame)
            }
        } catch (e: Exception) { }
        // Every value is divided by the record's largest peak: with peak 4, a sample of 2 becomes
        // 0.5. Near-silent records are zeroed rather than divided by a tiny number.
        if (peak < 0.01f) {
            for (i in playArr) { for (s in i.samples) { s.value = 0f } }
        } else {
            for (i in playArr) { for (s in i.samples) { s.value /= peak } }
        }
        // For synthesis the histogram is skipped, because computeHistogram rewrites sample
        // positions into band positions in place and synthesize needs the raw ones.
        if (!synth) {
            ready = true
            computeHistogram(false, playArr)
        }
        return playTotal
    }
    /**
     * The index refers to storedStrings and names; names is updated directly instead of through
     * reloadRecords.
     */
    fun renameRecord(name: String, index: Int) {
        val newName = name.replace("\"", "").replace("'", "")
        val record = storedStrings[index]
        // The name is stored wrapped in *^* markers, and the rename replaces only the exact
        // wrapped old name, both written as JSON strings (escaped as the record stores them).
        // Quotes are stripped from the new name first.
        val newRecord = record.replace(JSONObject.quote("*^*${names[index]}*^*"), JSONObject.quote("*^*$newName*^*"))
        names[index] = newName
        storedStrings[index] = newRecord
        saveToPrefs()
    }
    /**
     * When the flag is true the last captured frame is discarded before saving, and nothing is
     * saved if that leaves no frames.
     */
    fun saveRecord(name: String, sorted: Boolean) {
        if (curArr.size <= 0) return
        if (sorted) {
            curArr.removeAt(curArr.size - 1)
            if (curArr.size <= 0) return
        }
        val tm = System.currentTimeMillis()
        val s = JSONArray()
        for (i in curArr) {
            // Frames captured by recordFrame arrive unsorted, so they are sorted once here and
            // then marked sorted, which lets the JSON constructor skip its own sort on load.
            if (!i.sorted) if (i.samples.size > 1) i.samples.sortWith(RankComparator())
            i.sorted = true
            val sa = JSONArray()
            var indexed = false
            for (j in i.samples) {
                val a = JSONObject()
                // The note flag comes from the frame's last sample; a frame with no samples is
                // written without a type and loads as plain positions.
                indexed = j.indexed
                a.put("a", j.value)
                if (indexed) {
                    val pos = Math.round(j.position)
                    a.put("i", pos)
                } else a.put("i", j.position)
                sa.put(a)
            }
            val o = JSONObject()
            if (indexed) {
                o.put("type", "isNotes")
            }
            o.put("deltaTime", i.timeMs)
            o.put("values", sa)
            o.put("window", i.window)
            o.put("sorted", i.sorted)
            s.put(o)
        }
        curArr.clear()
        val r = JSONObject()
        // The *^* markers let reloadRecords strip the name back out and let renameRecord find it
        // as an exact quoted string.
        r.put("name", "*^*$name*^*")
        r.put("saveTime", tm)
        r.put("frames", s)
        val rs = r.toString()

        // The newest record goes first and the oldest (the tail) is evicted at the limit, so index
        // 0 is always the latest save once reloadRecords has run.
        if (storedStrings.size >= maxRecords) storedStrings.removeLast()
        storedStrings.addFirst(rs)
        saveToPrefs()
        reloadRecords()
        frameCount = 0
    }
    fun setReady(state: Boolean) { ready = state }
    /**
     * Ignored unless recording. maxArray is kept in descending value order: each positive value is
     * inserted before the first smaller entry among the first maxPeaks, or appended if the list is
     * still short. The list can grow past maxPeaks, and the Frame constructor keeps only the
     * leading maxPeaks. Without a frequency table the array index becomes an indexed position.
     */
    fun recordFrame(values: FloatArray, freq: FloatArray?, delta: Float, window: Int) {
        if (!recording) return
        maxArray.clear()
        frameCount += 1
        val len = values.size; var i = 0; while (i < len) {
            if (values[i] <= 0.0f) {i += 1; continue}
            var iterator = maxArray.listIterator(); var checked = 0; var added = false
            while (checked < maxPeaks && iterator.hasNext()) {
                val next = iterator.next()
                if (values[i] > next.value) {
                    iterator.previous()
                    iterator.add(if (freq == null) Sample (values[i], i)
                    else Sample (values[i], Spectrum.bandToBin(freq[i])) ); added = true; break
                } else {checked += 1; continue}
            }
            if (!added && maxArray.size < maxPeaks) {
                val sample = if (freq == null) Sample(values[i], i)
                else Sample(values[i], Spectrum.bandToBin(freq[i]))
                maxArray.addLast(sample)
            }
            i += 1 }
        curArr.add(Frame(delta, window, maxArray))
        // Capture stops itself after flushInterval frames but keeps curArr, so saveRecord can
        // still write them.
        if (frameCount >= flushInterval) stopFrames()
    }
    fun getWindow() : Int { return window }
    fun deleteRecord(index: Int) {
        storedStrings.removeAt(index)
        saveToPrefs()
        reloadRecords()
    }
    private var bins = arrayOf<Sample>()
    private var histogram = arrayOf<Sample>()
    private var histogramOnline  = arrayOf<Sample>()
    private var binWidth = 10.0f
    fun setBinWidth(width: Float) { binWidth = width }
    fun getHistogram() : Array<Sample> { return histogram }
    fun getPcmSamples() : ShortArray { return pcmSamples }
    fun getHistogramOnline() : Array<Sample> { return histogramOnline }
    fun getReady() : Boolean { return ready }
    /**
     * Searches the raw stored JSON text for the type marker written by saveRecord instead of
     * parsing it.
     */
    fun hasNotes(index: Int) : Boolean {
        val rec = storedStrings[index]
        return rec.contains("isNotes")
    }
    /**
     * Groups sample band positions into bins binWidth wide. With 120 bands and width 10 there are
     * 13 bins. The bins array is reused when its size is unchanged, and bin = -1 marks a bin that
     * no sample has hit.
     */
    fun computeHistogram(online: Boolean, plArr: ArrayList<Frame>) : Array<Sample> {
        val binCount = Math.round(Spectrum.bandCount / binWidth) + 1
        if (bins.size != binCount) bins = Array (binCount) { Sample(0.0f, 0.0f) }
        else for (i in bins) { i.bin = -1; i.value = 0.0f; i.position = 0.0f }
        for (frame in plArr) {
            for (sample in frame.samples) {
                // Positions (FFT bins, or notes' indices) are turned into band positions in place,
                // so calling this twice on the same frames converts them twice. The online path
                // passes copies for that reason; the loaded playback array is converted only once
                // per load.
                sample.position = if (sample.indexed) Spectrum.frequencyToBand(SpectrumState.analyzer.getBinFrequencies()[Math.round(sample.position)])
                    else Spectrum.binToBand(sample.position)
                // A position of 37 with width 10 lands in bin 3; positions past the last bin are
                // dropped.
                val bin = (sample.position / binWidth).toInt()
                if (bin >= bins.size) continue
                bins[bin].bin = bin
                bins[bin].position += 1.0f
                // Keeps the larger of the bin's pending value and this sample. averagePending then
                // adds pending divided by the frame count, so each bin's value builds up as an
                // average of its per-frame maxima.
                bins[bin].pending = max(bins[bin].pending, sample.value)
            }
            // Runs after each frame with the total frame count, so with two frames whose maxima in
            // a bin are 0.8 and 0.4 the bin ends at 0.4 + 0.2 = 0.6.
            for (i in bins) { i.averagePending(plArr.size) }
        }
        var valCount=0; for (i in bins) { if (i.bin >= 0) valCount += 1 }
        bins.sortWith(ScoreComparator.instance)
        // At most maxTopPeaks entries, fewer when fewer bins were hit; leading entries after
        // sorting that are still unused stay at zero.
        val topCount = if (maxTopPeaks > valCount) valCount else maxTopPeaks
        topPeaks = Array (topCount) { Sample(0.0f, 0.0f) }
        var max = -1.0f; for (i in topPeaks.indices) {
            if (bins[i].bin < 0) continue
            topPeaks[i].value = bins[i].value
            if (max < topPeaks[i].value) max = topPeaks[i].value
            // The reported position is the bin's centre: bin 3 with width 10 gives 35.
            topPeaks[i].position = (bins[i].bin * binWidth) + (binWidth/2f)
        }
        // Results are scaled so the strongest top peak is 1, or all zero when the strongest is
        // below 0.01.
        if (max < 0.01f) {
            for (i in topPeaks.indices) { topPeaks[i].value = 0f }
        } else {
            for (i in topPeaks.indices) { topPeaks[i].value /= max }
        }
        if (online) {
            histogramOnline = topPeaks
        } else {
            histogram = topPeaks
        }
        return topPeaks
    }
    private var topPeaks = arrayOf<Sample>()
    /**
     * Loads the record without computing the histogram, so positions keep their raw values, and
     * renders every frame as a sum of sines into a float buffer that is then scaled into
     * pcmSamples. The sample count is sampleRate × length in ms / 1000; for example 44100 Hz and
     * 2000 ms give 88200.
     */
    fun synthesize(index: Int) {
        playTotal = 0f
        if (index < recArr.size) {
            loadRecord(index, true)
            if (playArr.size == 0) return
            val size = (((PlaybackState.controller.getSampleRate() * playTotal)/1000f).toInt())
            pcmBuffer = FloatArray(size)
            val timeStep = 1f / PlaybackState.controller.getSampleRate()
            val omega = (2.0 * PI).toFloat()
            var frame0 = playArr[0]
            val omegaMs = 1000.0f * omega
            // rate is 2π·1000/timeMs, so a plain sample at position p sounds at p/frameSeconds Hz:
            // position 10 in a 50 ms frame gives 200 Hz.
            var rate = omegaMs/frame0.timeMs
            var oldRate = omegaMs/frame0.timeMs
            var prevFrame = frame0
            var oldPlayhead = 0f; var playhead = 0f
            var frameIndex = 0
            var max = 0.0f
            // Time spent in the previous frame, continues its phase while it fades out
            var lastFrameTime = 0f
            loop@ for (i in 0 until size) {
                playhead += timeStep
                oldPlayhead += timeStep
                // A frame's playhead is its cumulative end time, so passing it moves to the next
                // frame; a second check skips one more frame when it is shorter than one output
                // sample, and running out of frames ends the render early.
                if (frame0.playhead < playhead) {
                    frameIndex += 1
                    if (frameIndex >= playArr.size) break@loop
                    var newFrame = playArr[frameIndex]
                    var newRate = omegaMs/newFrame.timeMs
                    if (newFrame.playhead < playhead) {
                        frameIndex += 1
                        if (frameIndex >= playArr.size) break@loop
                        newFrame = playArr[frameIndex]
                        newRate = omegaMs/newFrame.timeMs
                    }
                    // oldPlayhead restarts at 0 for the new frame while lastFrameTime keeps how
                    // long the old frame ran, so the outgoing sines continue with the same phase
                    // as they fade.
                    lastFrameTime = oldPlayhead
                    oldPlayhead = 0f
                    prevFrame = frame0
                    frame0 = newFrame
                    oldRate = rate
                    rate = newRate
                }
                pcmBuffer[i] = 0f
                // The incoming frame fades in over the first 30% of its own length; note samples
                // take their frequency from the analyzer's table, plain samples from the frame
                // rate.
                val cf = attack (oldPlayhead, frame0.seconds)
                for (sample in frame0.samples) {
                    if (sample.indexed) {
                        val intPosition = Math.round(sample.position)
                        if (intPosition < SpectrumState.analyzer.getBinFrequencies().size) {
                            val noteFreq = SpectrumState.analyzer.getBinFrequencies()[intPosition]
                            pcmBuffer[i] += (sample.value * cf * Math.sin(oldPlayhead * omega * noteFreq
                                .toDouble()
                            )).toFloat()
                        }
                    } else {
                        pcmBuffer[i] += (sample.value * cf * Math.sin(oldPlayhead * rate * sample.position
                            .toDouble()
                        )).toFloat()
                    }
                }
                // The previous frame fades out over the same 30% of the current frame's length; no
                // earlier frame exists until the first switch.
                if (frameIndex > 0) {
                    val cf1 = release (oldPlayhead, frame0.seconds)
                    for (sample in prevFrame.samples) {
                        if (cf1 > 0f) if (sample.indexed) {
                            val intPosition = Math.round(sample.position)
                            if (intPosition < SpectrumState.analyzer.getBinFrequencies().size) {
                                val noteFreq = SpectrumState.analyzer.getBinFrequencies()[intPosition]
                                pcmBuffer[i] += (sample.value * cf1 * Math.sin(
                                    (oldPlayhead + lastFrameTime) * omega * noteFreq
                                        .toDouble()
                                )).toFloat()
                            }
                        } else {
                            pcmBuffer[i] += (sample.value * cf1 * Math.sin(
                                (oldPlayhead + lastFrameTime) * oldRate * sample.position
                                    .toDouble()
                            )).toFloat()
                        }
                    }
                }
                if (Math.abs(pcmBuffer[i]) > max) max = Math.abs(pcmBuffer[i])
            }
            pcmSamples = ShortArray(size)
            // Scales so the largest sample, positive or negative, maps to 32700, just under
            // Short.MAX_VALUE 32767, leaving headroom against rounding overflow.
            for (i in pcmSamples.indices) pcmSamples[i] = Math.round(32700 * (pcmBuffer[i] / max)).toShort()
            // The float buffer is only needed during rendering, so it is released afterwards.
            pcmBuffer = FloatArray(0)
        } else return
    }
    private var pcmBuffer = FloatArray(0)
    /**
     * Works only after a non-synth load or setReady(true) and while a record is loaded. onlineArr
     * is a sliding window as long as playArr; up to three oldest frames are dropped per call, so a
     * window left longer by an earlier record shrinks back over a few calls. Peak picking matches
     * recordFrame.
     */
    fun addOnlineFrame(values: FloatArray, freq: FloatArray?, delta: Float, window: Int) {
        if (!ready) return
        onlineMaxArray.clear(); if (playArr.size <= 0) return
        if (onlineArr.size >= playArr.size) { onlineArr.removeFirst()
            if (onlineArr.size >= playArr.size) { onlineArr.removeFirst()
                if (onlineArr.size >= playArr.size) onlineArr.removeFirst()
            }
        }
        val len = values.size; var i = 0; while (i < len) {
            if (values[i] <= 0.0f) {i += 1; continue}
            var iterator = onlineMaxArray.listIterator(); var checked = 0; var added = false
            while (checked < maxPeaks && iterator.hasNext()) {
                val next = iterator.next()
                if (values[i] > next.value) {
                    iterator.previous()
                    iterator.add(if (freq == null) Sample (values[i], i)
                    else Sample (values[i], Spectrum.bandToBin(freq[i])) ); added = true; break
                } else {checked += 1; continue}
            }
            if (!added && onlineMaxArray.size < maxPeaks) {
                val sample = if (freq == null) Sample(values[i], i)
                else Sample(values[i], Spectrum.bandToBin(freq[i]))
                onlineMaxArray.addLast(sample)
            }
            i += 1 }
        onlineArr.addLast(Frame(delta, window, onlineMaxArray)); var max = 0.0f
        // Every frame in the window is copied on each call, because computeHistogram converts
        // positions in place; the slots are reused when the count has not changed.
        if (onlineCopyArr.size != onlineArr.size) {
            onlineCopyArr.clear(); for (i in onlineArr) { val fr = i.copy(); if (fr.peak > max) max = fr.peak
                onlineCopyArr.add(fr) }
        } else run {
            var index = 0; for (i in onlineArr) { val fr = i.copy(); if (fr.peak > max) max = fr.peak
                onlineCopyArr[index] = fr; index += 1 } }
        // The copies are scaled by the window's largest peak, as loadRecord does for a record, so
        // live and recorded histograms can be compared.
        if (max < 0.01f) {
            for (i in onlineCopyArr) { for (s in i.samples) { s.value = 0f } }
        } else {
            for (i in onlineCopyArr) { for (s in i.samples) { s.value /= max } }
        }
        computeHistogram(true, onlineCopyArr)
    }
    fun getNames() : ArrayList<String> { return names }
    /**
     * Parses at most maxRecords stored strings in order, so recArr and names follow storedStrings
     * with index 0 being the newest.
     */
    fun reloadRecords() {
        names.clear()
        recArr.clear()
        var i = 0
        val it = storedStrings.iterator()
        while (it.hasNext() && i < maxRecords) {
            i += 1
            val record = it.next()
            try {
                val rec = JSONObject(record)
                var name = rec.getString("name")
                if (name.startsWith("*^*") && name.endsWith("*^*"))
                    // Strips the three-character markers from both ends; names saved without them
                    // are used as they are.
                    name = name.substring(3, name.length - 3)
                names.add(name)
                recArr.add(rec)
            } catch (e: Exception) {
                // A record that can't be read leaves the stored list too, so the names, the
                // records and the stored strings keep the same indexes.
                it.remove()
            }
        }
    }
    fun getRecording() : Boolean { return recording }
    fun stopRecording() {
        recording = false
        frameCount = 0
        curArr.clear()
    }
    /**
     * stopRecording clears earlier frames and resets the count before capture is switched back on.
     */
    fun startRecording() {
        stopRecording()
        recording=true
        frameCount = 0
        curArr.clear()
    }
    /**
     * Unlike stopRecording, this keeps curArr so the captured frames can still be saved.
     */
    fun stopFrames() {
        recording=false
        frameCount = 0
    }

    companion object {
        private var maxRecords = 13
        private var flushInterval = 32
        private var maxPeaks = 13
        private var maxTopPeaks = 13
        /**
         * The single shared instance, created on first access through the lazy delegate; the
         * limits above are private, and only maxPeaks is readable from outside.
         */
        private val store: StoreRecord by lazy(RecorderFactory.instance)
        val instance : StoreRecord get() { return store }
        fun getMaxPeaks() : Int { return maxPeaks }
    }
}
