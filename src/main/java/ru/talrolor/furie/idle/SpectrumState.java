/*
 * Keeps a 72-note spectrum model in static fields and turns each spectrum frame into note levels,
 * tuning offsets, a colour and an adaptive threshold. The static initializer halves a top-octave
 * table six times to get note centre frequencies and gives each note a band.
 * SpectrumAnalyzer.updateBands must run before process gives output, because it marks which bands
 * lie in AudioCapture's range and loads the corrections for its sample rate. process sorts
 * spectrum bins into bands, averages each band's frequency offset and calls filterHarmonics to
 * fold overtones, rank the two strongest notes and sum colour, then adapts the threshold and
 * normalises the colour.
 */
package ru.talrolor.furie.idle;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.util.Arrays;
import java.util.List;

import ru.talrolor.furie.MainActivity;
import ru.talrolor.furie.peak.AudioCapture;

public final class SpectrumState {
  /**
   * Largest peak-held band value of the current frame; reset to 0 at the start of process and
   * again in filterHarmonics.
   */
  private static float heldMax;
  /**
   * Largest band level of the current frame, raised by accumulate and by the top filtered band,
   * and scaled by the decay gain in filterHarmonics.
   */
  private static float levelMax;
  /**
   * Slowly falling level that filterHarmonics feeds back into a nine-to-one average; set to
   * threshold when there is no signal or peak hold is on.
   */
  private static float smoothedLevel;
  /**
   * Colour channel sums built up by addColor during a frame and rescaled by normalizeColor; the
   * int fields below hold the final truncated values.
   */
  private static float red;
  private static float green;
  private static float blue;
  private static int redValue;
  private static int greenValue;
  private static int blueValue;
  /**
   * Always false, as it is final and assigned once.
   */
  private static final boolean debugMode;
  private static boolean enabled;
  private static boolean peakHold;
  /**
   * Index of the lowest active band, or 0 when none is active; addColor and bandName count band
   * positions from it.
   */
  private static int firstBandIndex;
  private static int activeBandCount;
  public static final SpectrumAnalyzer analyzer;
  /**
   * Integer tables, one per supported sample rate, indexed by band; updateBands picks the one
   * matching AudioCapture.sampleRate and divides each entry by 100 into corrections.
   */
  private static Integer[] corrections16000;
  private static Integer[] corrections48000;
  private static Integer[] corrections22050;
  private static Integer[] corrections44100;
  private static Integer[] corrections96000;
  private static float threshold;
  private static boolean ready;
  /**
   * Frames left before the threshold may be lowered again; process counts it down once per call.
   */
  private static int holdFrames;
  private static int octaves;
  /**
   * Centre frequency of each note, lowest first, rounded to hundredths; index i is note i % 12 of
   * the name tables.
   */
  private static final float[] binFrequencies;
  private static final SpectrumAnalyzer.Band[] bands;
  /**
   * Which bands lie inside the usable frequency range; process and filterHarmonics only start work
   * at bands marked true.
   */
  private static final boolean[] activeBands;
  private static int splitIndex;
  /**
   * Indices of the strongest and second-strongest filtered bands, -1 when no band has a positive
   * level.
   */
  private static int topBand;
  private static int secondBand;
  /**
   * Index of the band snapped to 440 Hz, or -1 if no centre lies within 1 Hz of it.
   */
  private static int concertIndex;
  /**
   * Twelve semitone centre frequencies of the highest octave, C to B in step with noteNames; lower
   * octaves are derived by halving.
   */
  private static final Float[] topOctave;
  private static final String[] noteNames;
  private static final String[] flatNoteNames;
  /**
   * Per-band tuning corrections in half-band units, subtracted in getDeviation; all zero for a
   * sample rate without a table.
   */
  private static final float[] corrections;
  /**
   * Peak-hold maxima per band, kept across frames until resetPeaks clears them.
   */
  private static final float[] binSum;
  /**
   * Strongest raw amplitude found in each band during the current frame.
   */
  private static final float[] binWeights;
  /**
   * Filtered per-band levels written by filterHarmonics and exposed as note and output levels.
   */
  private static final float[] binHeights;
  /**
   * Holds the sum of frequency times amplitude while bins are collected, then is overwritten in
   * place by the normalised offset of the weighted mean from the note centre.
   */
  private static final float[] frequencySums;
  /**
   * Running average of each band's offset, halved towards zero in frames where the band gets no
   * amplitude.
   */
  private static final float[] smoothedOffsets;
  private static final float[] amplitudeSums;
  private static final float DEFAULT_SEGMENT_WIDTH = 13.0F;
  private static boolean[] usedBands;
  /**
   * Whether a band survived filtering in the previous frame, which spares it the
   * quarter-of-maximum cutoff; replaced whenever its length differs from the input.
   */
  private static boolean[] harmonicFlags;
  private static boolean[] peakFlags;
  /**
   * Cached frequency of each spectrum bin, rebuilt in process when the spectrum length changes.
   */
  private static float[] freqs;
  /**
   * Gradient percent per active band, so the active bands span positions 0 to about 100 in
   * addColor.
   */
  private static float binScale;
  /**
   * strokeWidth is where the pure red section ends and segmentWidth the width of each following
   * colour step, both as percent positions in addColor.
   */
  private static float segmentWidth;
  private static float strokeWidth;
  /**
   * Channel value used on every channel when a frame's colour is too dark to normalise.
   */
  private static float maxColor;
  /**
   * Normally sets the strongest channel after normalising to 254 times (brightness + 0.25).
   */
  private static float brightness;
  private static int[] indices;
  private static Runnable idleTask;

  static
  {
    segmentWidth = DEFAULT_SEGMENT_WIDTH;
    strokeWidth = 8.0F;
    debugMode = false;
    octaves = 6;
    splitIndex = 24;
    analyzer = new SpectrumAnalyzer();
    corrections16000 = new Integer[] { 0, 0, 1, 7, -8, 8, -9, -6, -6, -9, 0, 0, 0, 2, -5, 6, -6, 0, 0, 0, 0, 0, -4, 0, 0, 1, -3, 0, 0, 2, 0, 0, 0, -2, 0, 1, 0, 1, 0, 1, 0, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    corrections48000 = new Integer[] { 0, -1, 1, 7, -8, 8, -9, -8, -7, -7, 0, -1, 0, 2, -5, 6, -6, 0, 0, 0, 0, 0, -4, 0, 0, 1, -3, 0, 0, 2, 0, 0, 0, -2, 0, 1, 0, 1, 0, 1, 0, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    corrections22050 = new Integer[] { 0, -2, 1, 9, 0, 1, 1, 1, -1, 5, 3, 3, 1, 1, -2, 4, 0, 0, 0, 0, -3, 0, 0, 0, 0, 1, -1, 0, 1, 0, 1, -1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    corrections44100 = new Integer[] { 0, 0, 4, 0, 3, 8, 10, 3, 5, -1, 2, -1, 3, -6, 3, 5, 3, 0, 0, -4, 3, 0, 2, 0, 2, 0, 0, 0, 2, 0, 0, -2, 0, -1, 1, 0, 0, 0, 0, 1, 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    corrections96000 = new Integer[] { 0, 0, 6, 1, -8, -6, -8, 0, -1, 1, 0, 0, -4, 5, 5, 2, 0, 0, 0, -2, -1, 0, 0, 0, -2, 0, 0, 2, 1, 0, 0, 0, -1, 1, 0, 0, 0, 0, 1, 0, 1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    threshold = 0.1F;
    ready = true;
    holdFrames = 8;
    octaves = 6;
    // Six octaves of twelve semitones give 72 notes; every per-band array below is sized to this
    // count.
    int noteCount = octaves * 12;
    binFrequencies = new float[noteCount];
    int bandCount = binFrequencies.length;
    SpectrumAnalyzer.Band[] bandArray = new SpectrumAnalyzer.Band[bandCount];
    for (int i = 0; i < bandCount; i++)
    {
      bandArray[i] = new SpectrumAnalyzer.Band();
    }
    bands = bandArray;
    activeBands = new boolean[binFrequencies.length];
    splitIndex = 24;
    topBand = -1;
    secondBand = -1;
    concertIndex = -1;
    topOctave = new Float[] { 2093.0F, 2217.46F, 2349.32F, 2489.02F, 2637.02F, 2793.83F, 2959.96F, 3135.96F, 3322.44F, 3520.0F, 3729.31F, 3951.07F };
    noteNames = new String[] { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B" };
    flatNoteNames = new String[] { "C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B" };
    corrections = new float[binFrequencies.length];
    // Fill the note frequencies downward from the top octave, halving them once per octave
    int index = binFrequencies.length - 1;
    // Counts octaves 5 down to 0; on a downTo progression the step comes back as -1.
    IntProgression octaveRange = RangesKt.step(RangesKt.downTo(octaves - 1, 0), 1);
    int octave = octaveRange.getFirst();
    int lastOctave = octaveRange.getLast();
    int step = octaveRange.getStep();
    // Runs the fill only when the progression is non-empty.
    if (step >= 0 ? octave <= lastOctave : octave >= lastOctave)
    {
      // The divisor doubles after each octave, so the six passes divide the top octave by 1, 2, 4,
      // 8, 16 and 32.
      int divisor = 1;
      while (index >= 0)
      {
        for (int note = topOctave.length - 1; note >= 0; note--)
        {
          // Rounds to hundredths; for index 0, 2093 / 32 = 65.40625 becomes 65.41.
          binFrequencies[index] = Math.round(topOctave[note].floatValue() * 100.0F / divisor) / 100.0F;
          // Stops as soon as the array is full, even in the middle of an octave.
          if (--index < 0)
          {
            break;
          }
        }
        divisor *= 2;
        if (octave == lastOctave)
        {
          break;
        }
        octave += step;
      }
    }
    // Each band reaches halfway to the next note
    int lastNote = binFrequencies.length - 1;
    int next;
    for (int i = 0; i < lastNote; i = next)
    {
      // Snaps a centre within 1 Hz of 440 to exactly 440; with this table that is index 33, which
      // noteName calls A4.
      if (Math.abs(binFrequencies[i] - 440.0F) < 1.0F)
      {
        binFrequencies[i] = 440.0F;
        concertIndex = i;
      }
      float[] notes = binFrequencies;
      next = i + 1;
      // Each band is centred on its note and spans the gap to the next note, so the lower edge
      // reuses the upward gap and adjacent bands overlap slightly. Example: 65.41 and 69.30 give a
      // half step of 1.945 and a band of 63.465 to 67.355.
      float halfStep = (notes[next] - notes[i]) / 2.0F;
      bands[i].setRange(notes[i] - halfStep, notes[i] + halfStep);
    }
    float[] notes = binFrequencies;
    // The top note has no higher neighbour, so its band uses the gap to the note below.
    float halfStep = (notes[notes.length - 1] - notes[notes.length - 2]) / 2.0F;
    bands[notes.length - 1].setRange(notes[notes.length - 1] - halfStep, notes[notes.length - 1] + halfStep);
    binSum = new float[binFrequencies.length];
    binWeights = new float[binFrequencies.length];
    binHeights = new float[binFrequencies.length];
    frequencySums = new float[binFrequencies.length];
    smoothedOffsets = new float[binFrequencies.length];
    amplitudeSums = new float[binFrequencies.length];
    usedBands = new boolean[10];
    harmonicFlags = new boolean[0];
    peakFlags = new boolean[0];
    freqs = new float[0];
    // Start value only; updateBands replaces it with 100 over the active band count.
    binScale = 100.0F / binFrequencies.length;
    segmentWidth = DEFAULT_SEGMENT_WIDTH;
    strokeWidth = 8.0F;
    maxColor = 255.0F;
    brightness = 0.65F;
    indices = new int[0];
    idleTask = IdleTask.instance;
  }

  public static final float[] getBinSum() {
    return binSum;
  }

  public static final float[] getBinWeights() {
    return binWeights;
  }

  public static final float getHeldMax() {
    return heldMax;
  }

  public static final float[] getAmplitudeSums() {
    return amplitudeSums;
  }

  public static final float[] getFrequencySums() {
    return frequencySums;
  }

  public static final boolean[] getPeakFlags() {
    return peakFlags;
  }

  public static final float getSmoothedLevel() {
    return smoothedLevel;
  }

  public static final boolean[] getHarmonicFlags() {
    return harmonicFlags;
  }

  public static final int getRedValue() {
    return redValue;
  }

  public static final float getRed() {
    return red;
  }

  public static final int getHoldFrames() {
    return holdFrames;
  }

  public static final float[] getBinHeights() {
    return binHeights;
  }

  public static final boolean isPeakHold() {
    return peakHold;
  }

  /**
   * Entries are kept as integers; updateBands divides the table for the current rate by 100.
   */
  public static final Integer[] getCorrections16000() {
    return corrections16000;
  }

  public static final Integer[] getCorrections22050() {
    return corrections22050;
  }

  public static final Integer[] getCorrections44100() {
    return corrections44100;
  }

  public static final Integer[] getCorrections48000() {
    return corrections48000;
  }

  public static final Integer[] getCorrections96000() {
    return corrections96000;
  }

  public static final boolean isEnabled() {
    return enabled;
  }

  public static final int getSplitIndex() {
    return splitIndex;
  }

  public static final void setBlue(float value) {
    blue = value;
  }

  public static final void setBlueValue(int value) {
    blueValue = value;
  }

  public static final void setEnabled(boolean value) {
    enabled = value;
  }

  public static final void setFreqs(float[] value) {
    freqs = value;
  }

  public static final void setPeakFlags(boolean[] value) {
    peakFlags = value;
  }

  public static final void setBinScale(float value) {
    binScale = value;
  }

  public static final void setGreenValue(int value) {
    greenValue = value;
  }

  public static final void setReady(boolean value) {
    ready = value;
  }

  public static final void setHarmonicFlags(boolean[] value) {
    harmonicFlags = value;
  }

  public static final String[] getNoteNames() {
    return noteNames;
  }

  public static final int getBlueValue() {
    return blueValue;
  }

  public static final void setBrightness(float value) {
    brightness = value;
  }

  public static final void setTopBand(int value) {
    topBand = value;
  }

  public static final void setPeakHold(boolean value) {
    peakHold = value;
  }

  public static final float getBlue() {
    return blue;
  }

  public static final void setMaxColor(float value) {
    maxColor = value;
  }

  public static final void setSecondBand(int value) {
    secondBand = value;
  }

  public static final void setGreen(float value) {
    green = value;
  }

  public static final void setFirstBandIndex(int value) {
    firstBandIndex = value;
  }

  public static final boolean isReady() {
    return ready;
  }

  public static final float getBinScale() {
    return binScale;
  }

  public static final void setThreshold(float value) {
    threshold = value;
  }

  public static final void setActiveBandCount(int value) {
    activeBandCount = value;
  }

  public static final float getStrokeWidth() {
    return strokeWidth;
  }

  public static final void setLevelMax(float value) {
    levelMax = value;
  }

  public static final void setRedValue(int value) {
    redValue = value;
  }

  public static final float getSegmentWidth() {
    return segmentWidth;
  }

  public static final void setHeldMax(float value) {
    heldMax = value;
  }

  public static final void setHoldFrames(int value) {
    holdFrames = value;
  }

  public static final float getBrightness() {
    return brightness;
  }

  public static final void setSmoothedLevel(float value) {
    smoothedLevel = value;
  }

  public static final float getMaxColor() {
    return maxColor;
  }

  public static final void setRed(float value) {
    red = value;
  }

  public static final float[] getFreqs() {
    return freqs;
  }

  public static final int getGreenValue() {
    return greenValue;
  }

  public static final float getGreen() {
    return green;
  }

  public static final float getThreshold() {
    return threshold;
  }

  public static final int getConcertIndex() {
    return concertIndex;
  }

  public static final int getTopBand() {
    return topBand;
  }

  public static final int getSecondBand() {
    return secondBand;
  }

  public static final float getLevelMax() {
    return levelMax;
  }

  public static final float[] getBinFrequencies() {
    return binFrequencies;
  }

  public static final float[] getCorrections() {
    return corrections;
  }

  public static final SpectrumState.SpectrumAnalyzer.Band[] getBands() {
    return bands;
  }

  public static final int getFirstBandIndex() {
    return firstBandIndex;
  }

  public static final boolean[] getActiveBands() {
    return activeBands;
  }

  public static final int getActiveBandCount() {
    return activeBandCount;
  }

  public static final boolean isDebugMode() {
    return debugMode;
  }

  public static final float[] getSmoothedOffsets() {
    return smoothedOffsets;
  }

  /**
   * Front end over the static fields, used through the single analyzer instance. Call updateBands
   * before process so bands are marked active and corrections match AudioCapture.sampleRate; until
   * then every band is inactive and process yields no band levels.
   */
  public static final class SpectrumAnalyzer
  {
    private SpectrumAnalyzer()
    {
    }

    // Scales the accumulated colour so that its strongest channel fits the brightness range
    private final void normalizeColor()
    {
      // Example: brightness 0.65 and a strongest channel of 50 give scale 50 / 254 / 0.9 ≈ 0.219,
      // so that channel becomes 254 × 0.9 = 228.6 and the others keep their ratio to it.
      float scale = Math.max(getRed(), Math.max(getGreen(), getBlue())) / 254.0F / (SpectrumState.getBrightness() + 0.25F);
      // A frame with almost no colour, such as one where no band contributed, gets maxColor on all
      // channels instead of being divided by a near-zero scale.
      if (scale < 0.001F)
      {
        setRed(SpectrumState.getMaxColor());
        setGreen(SpectrumState.getMaxColor());
        setBlue(SpectrumState.getMaxColor());
      }
      else
      {
        setRed(getRed() / scale);
        setGreen(getGreen() / scale);
        setBlue(getBlue() / scale);
      }
      // Re-applies the maxColor fallback when all three channels still end up below 10.
      if (getBlue() < 10.0F && getRed() < 10.0F && getGreen() < 10.0F)
      {
        setRed(SpectrumState.getMaxColor());
        setGreen(SpectrumState.getMaxColor());
        setBlue(SpectrumState.getMaxColor());
      }
      // Truncates to int and keeps the low eight bits; values from 0 to 255 pass through
      // unchanged, e.g. 228.6 becomes 228.
      setRedValue((int) getRed() & 0xff);
      setGreenValue((int) getGreen() & 0xff);
      setBlueValue((int) getBlue() & 0xff);
    }

    /**
     * Turns raw band levels into filtered output levels for one frame: marks local peaks, folds
     * octave and overtone energy into lower notes, drops weak or non-peak bands, applies peak
     * hold, ranks the two strongest bands, adds each band's colour and applies a slow level decay.
     * From process, levels is binWeights and output is binHeights; both are modified.
     */
    private final void filterHarmonics(float[] levels, float[] output)
    {
      setHeldMax(0.0F);
      int flagCount = SpectrumState.getHarmonicFlags().length;
      int levelCount = levels.length;
      int scaleIndex = 0;
      // A fresh array clears all harmonic memory whenever the band count of the input changes.
      if (flagCount != levelCount)
      {
        int length = levels.length;
        boolean[] flags = new boolean[length];
        for (int i = 0; i < length; i++)
        {
          flags[i] = false;
        }
        SpectrumState.setHarmonicFlags(flags);
      }
      if (getPeakFlags().length != levels.length)
      {
        int length = levels.length;
        boolean[] flags = new boolean[length];
        for (int i = 0; i < length; i++)
        {
          flags[i] = false;
        }
        setPeakFlags(flags);
      }
      // Mark local maxima of the input levels
      int bandCount = levels.length;
      int band = 0;
      while (true)
      {
        boolean isPeak = true;
        if (band >= bandCount)
        {
          break;
        }
        if (getActiveBands()[band])
        {
          output[band] = levels[band];
          // The first and last bands have no neighbour on one side, so their peak flags are never
          // set here and keep their earlier value, false for a fresh array.
          if (band > 0 && band < levels.length - 1)
          {
            boolean[] flags = getPeakFlags();
            float level = levels[band];
            int previous = band - 1;
            // A band is a peak when it is above both neighbours, or above one and equal to the
            // other. Example: levels 1, 3, 3, 2 mark both 3s as peaks, so a two-band plateau keeps
            // both ends.
            if ((!(level > levels[previous]) || !(levels[band] > levels[band + 1])) && (!(levels[band] > levels[previous]) || levels[band] != levels[band + 1])
                && (levels[band] != levels[previous] || !(levels[band] > levels[band + 1])))
            {
              isPeak = false;
            }
            flags[band] = isPeak;
          }
        }
        band++;
      }
      // Fold overtones back into their fundamental
      int harmonicLimit = output.length - 12;
      // Only notes with a full octave above them, the first 60 of 72, are folded.
      int note = 0;
      while (true)
      {
        float factor = 10.0F;
        int harmonic = 2;
        if (note >= harmonicLimit)
        {
          break;
        }
        if (getActiveBands()[note])
        {
          // The allowed ratio depends on register: below half the split index (band 12) the octave
          // above may be up to 17 times stronger, from the split index (band 24) on only 2 times,
          // and 10 times in between.
          if (note < getSplitIndex() / 2)
          {
            factor = 17.0F;
          }
          else if (note >= getSplitIndex())
          {
            factor = 2.0F;
          }
          int upper = note + 12;
          // When the octave above is stronger but under factor times this note, its value moves
          // down into this note and the upper band keeps 9.6%. Example: note 0.5, octave 2.0,
          // factor 17: 8.5 > 2.0, so the note becomes 2.0 and the octave 0.192.
          if (upper < output.length && output[note] > 0.0F && output[upper] > 0.0F && output[note] * factor > output[upper]
              && output[note] < output[upper])
          {
            output[note] = output[upper];
            output[upper] *= 0.096F;
          }
          if (getActiveBands()[note])
          {
            if (output[note] > 0.0F)
            {
              for (; harmonic <= 5; harmonic++)
              {
                // Looks 24, 36, 48 and 60 semitones up; each one no stronger than this note gives
                // a fifth of its value to it and keeps a fifth.
                int overtone = harmonic * 12 + note;
                if (overtone >= output.length)
                {
                  break;
                }
                if (output[note] > 0.0F && output[overtone] > 0.0F && output[note] >= output[overtone])
                {
                  output[note] += output[overtone] * 0.2F;
                  output[overtone] *= 0.2F;
                }
              }
            }
            if (output[note] > 0.0F)
            {
              // Now note + 19 semitones, an octave and a fifth up; while this note times 4 exceeds
              // it, this note takes 10% of it and it is cut to 30%.
              upper += 7;
              if (upper < output.length && output[note] > 0.0F && output[note] * 4.0F > output[upper])
              {
                output[note] += output[upper] * 0.1F;
                output[upper] *= 0.3F;
              }
            }
            if (output[note] > 0.0F)
            {
              // Two octaves and a major third up, 28 semitones, handled the same way.
              int third = note + 24 + 4;
              if (third < output.length && output[note] > 0.0F && output[note] * 4.0F > output[third])
              {
                output[note] += output[third] * 0.1F;
                output[third] *= 0.3F;
              }
            }
          }
        }
        note++;
      }
      // Drop a note when one of its octaves is much stronger
      int octaveLimit = output.length - 12;
      // Zeroes a note when any octave above it is more than twice as strong; once zero it stays
      // zero for the remaining octaves. Example: 1.0 against 2.5 one octave up is dropped. Within
      // 72 bands at most five octaves fit above.
      for (int i = 0; i < octaveLimit; i++)
      {
        if (getActiveBands()[i] && output[i] > 0.0F)
        {
          for (int octave = 1; octave <= 15; octave++)
          {
            int upperIndex = octave * 12 + i;
            if (upperIndex >= output.length)
            {
              break;
            }
            if (output[i] > 0.0F && output[i] * 2 < output[upperIndex])
            {
              output[i] = 0.0F;
            }
          }
        }
      }
      int outputCount = output.length;
      float maxPeak = 0.0F;
      for (int i = 0; i < outputCount; i++)
      {
        if (getActiveBands()[i])
        {
          // Peak flags come from the raw input, so a band that folding raised is still dropped if
          // it was not a local peak before folding.
          if (!getPeakFlags()[i])
          {
            output[i] = 0.0F;
          }
          else if (output[i] > maxPeak)
          {
            maxPeak = output[i];
          }
        }
      }
      // Bands below a quarter of the strongest peak are dropped unless they survived the previous
      // frame. Example: a strongest peak of 8 gives cutoff 2, so a new band at 1.5 is cleared
      // while one present last frame stays.
      float cutoff = maxPeak / 4.0F;
      int harmonicCount = SpectrumState.getHarmonicFlags().length;
      for (int i = 0; i < harmonicCount; i++)
      {
        if (getActiveBands()[i])
        {
          if (!SpectrumState.getHarmonicFlags()[i] && output[i] < cutoff)
          {
            output[i] = 0.0F;
          }
          // Records survival for the next frame's cutoff test.
          SpectrumState.getHarmonicFlags()[i] = output[i] > 0.001F;
        }
      }
      int holdCount = levels.length;
      float loudest = 0.0F;
      for (int i = 0; i < holdCount; i++)
      {
        if (getActiveBands()[i])
        {
          // In peak-hold mode each band shows its largest value since the last resetPeaks, and
          // heldMax becomes the largest held value.
          if (isPeakHold())
          {
            getBinSum()[i] = Math.max(getBinSum()[i], output[i]);
            output[i] = getBinSum()[i];
            if (getBinSum()[i] > getHeldMax())
            {
              setHeldMax(getBinSum()[i]);
            }
          }
          else if (output[i] > loudest)
          {
            loudest = output[i];
          }
        }
      }
      setTopBand(-1);
      setSecondBand(-1);
      int rankCount = levels.length;
      float first = 0.0F;
      float second = 0.0F;
      for (int i = 0; i < rankCount; i++)
      {
        if (getActiveBands()[i])
        {
          // Keeps the two largest values in one pass; a new maximum demotes the old one to second,
          // and a value equal to the first only competes for second place.
          if (output[i] > first)
          {
            setSecondBand(getTopBand());
            float value = output[i];
            setTopBand(i);
            second = first;
            first = value;
          }
          else if (output[i] > second)
          {
            second = output[i];
            setSecondBand(i);
          }
          // The frame colour is the output-weighted mix of band positions on the gradient; bands
          // at zero add nothing.
          addColor(i, output[i]);
        }
      }
      // levelMax already holds the largest raw weight from accumulate, so it ends as the larger of
      // the raw and filtered maxima.
      if (first > getLevelMax())
      {
        setLevelMax(first);
      }
      if (getLevelMax() > 0.0F && !isPeakHold())
      {
        float level;
        // Peak hold is off inside this branch, so level is always levelMax.
        if (isPeakHold())
        {
          level = getHeldMax();
        }
        else
        {
          level = getLevelMax();
        }
        // Nine-to-one average of the previous smoothed level and the new one. Example: smoothed 10
        // and level 5 give 9.5.
        float smoothed = (getSmoothedLevel() * 9.0F + level) / 10.0F;
        // When the level falls below the average, levels are boosted by the smoothed-to-level
        // ratio so the display decays slowly: 9.5 / (5 + 0.5) ≈ 1.73 raises levelMax from 5 to
        // about 8.6. The caller's levels array is scaled too.
        if (smoothed > level)
        {
          float gain = smoothed / (level + 0.5F);
          setLevelMax(getLevelMax() * gain);
          setHeldMax(getHeldMax() * gain);
          int scaleCount = output.length;
          for (; scaleIndex < scaleCount; scaleIndex++)
          {
            if (getActiveBands()[scaleIndex])
            {
              if (output[scaleIndex] > 0.0F)
              {
                output[scaleIndex] *= gain;
              }
              levels[scaleIndex] *= gain;
            }
          }
          setSmoothedLevel(smoothed);
        }
        else
        {
          // A rising or steady level is taken over directly, so rises show at once.
          setSmoothedLevel(level);
        }
      }
      else
      {
        // With no signal, or in peak hold, the smoothed level restarts from the current threshold.
        setSmoothedLevel(getThreshold());
      }
    }

    public final float[] getAmplitudeSums()
    {
      return SpectrumState.getAmplitudeSums();
    }

    public final float[] getFrequencySums()
    {
      return SpectrumState.getFrequencySums();
    }

    public final boolean[] getPeakFlags()
    {
      return SpectrumState.getPeakFlags();
    }

    public final float getSmoothedLevel()
    {
      return SpectrumState.getSmoothedLevel();
    }

    /**
     * Level that the threshold adaptation in process compares against: the held maximum in peak
     * hold, otherwise this frame's levelMax.
     */
    public final float getDisplayLevel()
    {
      if (isPeakHold())
        return getHeldMax();
      return getLevelMax();
    }

    /**
     * Same array as getBinHeights and getOutputLevels, the filtered levels.
     */
    public final float[] getNoteLevels()
    {
      return getBinHeights();
    }

    public final int getRedValue()
    {
      return SpectrumState.getRedValue();
    }

    public final float getRed()
    {
      return SpectrumState.getRed();
    }

    /**
     * Raw per-band maxima, the same array as getBinWeights.
     */
    public final float[] getNoteAmplitudes()
    {
      return getBinWeights();
    }

    public final float[] getBinHeights()
    {
      return SpectrumState.getBinHeights();
    }

    public final boolean isPeakHold()
    {
      return SpectrumState.isPeakHold();
    }

    public final Integer[] getCorrections16000()
    {
      return SpectrumState.getCorrections16000();
    }

    public final Integer[] getCorrections22050()
    {
      return SpectrumState.getCorrections22050();
    }

    public final Integer[] getCorrections44100()
    {
      return SpectrumState.getCorrections44100();
    }

    public final Integer[] getCorrections48000()
    {
      return SpectrumState.getCorrections48000();
    }

    public final Integer[] getCorrections96000()
    {
      return SpectrumState.getCorrections96000();
    }

    /**
     * Marks the bands inside the capture range, records the first active band and the active
     * count, sets the gradient scale, clears peak state and loads tuning corrections for
     * AudioCapture.sampleRate. Until this has run every band is inactive.
     */
    public final void updateBands()
    {
      // The lower limit is AudioCapture's frequency for 11, the same conversion process applies to
      // bin indices; the upper limit is its top frequency.
      float minFrequency = AudioCapture.toFrequency(11.0F);
      float maxFrequency = AudioCapture.getTopFrequency();
      setFirstBandIndex(-1);
      int index = 0;
      setActiveBandCount(0);
      int bandCount = getBands().length;
      for (int band = 0; band < bandCount; band++)
      {
        // A band is active when both edges are strictly inside the limits and it is wider than 4.1
        // Hz. The width rule alone drops band 0 (gap 3.89 Hz from 65.41 to 69.30) while band 1
        // (gap 4.12 Hz) passes it.
        getActiveBands()[band] = getBands()[band].getLower() > minFrequency && getBands()[band].getUpper() < maxFrequency && getBands()[band].getUpper() - getBands()[band].getLower() > 4.1F;
        if (getFirstBandIndex() < 0 && getActiveBands()[band])
          setFirstBandIndex(band);
        if (getActiveBands()[band])
          setActiveBandCount(getActiveBandCount() + 1);
      }
      // With no active band the first index is 0, not -1.
      if (getFirstBandIndex() < 0)
        setFirstBandIndex(0);
      // Example: 60 active bands give 100 / 60 ≈ 1.67 gradient percent per band.
      SpectrumState.setBinScale(100.0F / getActiveBandCount());
      // Held peaks and harmonic flags from the old band layout are cleared.
      resetPeaks();
      // Zeroed first, so a sample rate without a table leaves every correction at 0.
      Arrays.fill(getCorrections(), 0.0F);
      int correctionCount = getCorrections().length;
      for (; index < correctionCount; index++)
      {
        int sampleRate = AudioCapture.sampleRate;
        if (sampleRate != 16000)
        {
          if (sampleRate != 22050)
          {
            if (sampleRate != 44100)
            {
              if (sampleRate != 48000)
              {
                if (sampleRate == 96000)
                {
                  // Entries are divided by 100, so an entry of 7 becomes 0.07.
                  getCorrections()[index] = getCorrections96000()[index] / 100.0F;
                }
              }
              else
              {
                getCorrections()[index] = getCorrections48000()[index] / 100.0F;
              }
            }
            else
            {
              getCorrections()[index] = getCorrections44100()[index] / 100.0F;
            }
          }
          else
          {
            getCorrections()[index] = getCorrections22050()[index] / 100.0F;
          }
        }
        else
        {
          getCorrections()[index] = getCorrections16000()[index] / 100.0F;
        }
      }
    }

    public final boolean isEnabled()
    {
      return SpectrumState.isEnabled();
    }

    /**
     * binSum is fixed size; harmonicFlags is cleared at whatever length filterHarmonics last gave
     * it.
     */
    public final void resetPeaks()
    {
      Arrays.fill(getBinSum(), 0.0F);
      Arrays.fill(SpectrumState.getHarmonicFlags(), false);
    }

    /**
     * getDeviation reads 0 for every band until new frames update the offsets.
     */
    public final void resetSmoothedOffsets()
    {
      int length = getSmoothedOffsets().length;
      for (int i = 0; i < length; i++)
      {
        getSmoothedOffsets()[i] = 0.0F;
      }
    }

    public final void checkDebugMode()
    {
      isDebugMode();
    }

    // Maps the band position onto a colour gradient and adds the weighted colour
    public final float addColor(int band, float amount)
    {
      // Position is the band's distance from the first active band in gradient percent, about 0 to
      // 100. With strokeWidth 8 and segmentWidth 13: up to 8 red; to 21 red with green rising; to
      // 34 green with red falling; to 47 green with blue rising; to 60 blue with green falling; to
      // 73 pure blue; to 86 blue with red rising to 0.5; beyond that blue with red 0.5. Bands
      // below the first active one add nothing and return 0.
      int firstBand = getFirstBandIndex();
      float greenPart = 0.0F;
      if (band < firstBand)
        return 0.0F;
      float position = (band - getFirstBandIndex()) * SpectrumState.getBinScale();
      float start = SpectrumState.getStrokeWidth();
      float bluePart = 1.0F;
      float redPart;
      if (position <= start)
      {
        bluePart = 0 + 0.0F;
        redPart = 1.0F;
      }
      else if (!(position <= SpectrumState.getStrokeWidth() + SpectrumState.getSegmentWidth()))
      {
        float secondStart = SpectrumState.getStrokeWidth();
        float two = 2;
        if (position <= secondStart + SpectrumState.getSegmentWidth() * two)
        {
          redPart = (SpectrumState.getStrokeWidth() + two * SpectrumState.getSegmentWidth() - position) / SpectrumState.getSegmentWidth() + 0.0F;
          bluePart = 0 + 0.0F;
          greenPart = 1.0F;
        }
        else if (!(position <= SpectrumState.getStrokeWidth() + 3 * SpectrumState.getSegmentWidth()))
        {
          float fourthStart = SpectrumState.getStrokeWidth();
          float four = 4;
          if (position <= fourthStart + SpectrumState.getSegmentWidth() * four)
          {
            greenPart = (SpectrumState.getStrokeWidth() + four * SpectrumState.getSegmentWidth() - position) / SpectrumState.getSegmentWidth() + 0.0F;
            redPart = 0.0F;
          }
          else
          {
            float fifthStart = SpectrumState.getStrokeWidth();
            float five = 5;
            if (!(position <= fifthStart + SpectrumState.getSegmentWidth() * five))
            {
              if (position <= SpectrumState.getStrokeWidth() + 6 * SpectrumState.getSegmentWidth())
              {
                redPart = (position - (SpectrumState.getStrokeWidth() + five * SpectrumState.getSegmentWidth())) / (SpectrumState.getSegmentWidth() * two) + 0.0F;
              }
              else
              {
                redPart = 0.5F;
                bluePart = 1 + 0.0F;
              }
            }
            else
            {
              redPart = 0.0F;
            }
          }
        }
        else
        {
          bluePart = (position - (SpectrumState.getStrokeWidth() + two * SpectrumState.getSegmentWidth())) / SpectrumState.getSegmentWidth() + 0.0F;
          redPart = 0.0F;
          greenPart = 1.0F;
        }
      }
      else
      {
        // Example: 60 active bands and band 10 past the first give position 16.7, so green is
        // (16.7 - 8) / 13 ≈ 0.67 with red 1; an amount of 3 adds red 3 and green 2.
        greenPart = (position - SpectrumState.getStrokeWidth()) / SpectrumState.getSegmentWidth() + 0.0F;
        bluePart = 0 + 0.0F;
        redPart = 1.0F;
      }
      float redAmount = redPart * amount;
      float greenAmount = greenPart * amount;
      float blueAmount = bluePart * amount;
      setRed(getRed() + redAmount);
      setGreen(getGreen() + greenAmount);
      setBlue(getBlue() + blueAmount);
      // Returns the blue amount added; filterHarmonics ignores the result.
      return blueAmount;
    }

    public final int getSplitIndex()
    {
      return SpectrumState.getSplitIndex();
    }

    /**
     * Index 0 is C2 and every 12 bands raise the octave number, so 33 is A4 and 71 is B7; the
     * names come from noteNames, which setNoteNames may replace.
     */
    public final String noteName(int note)
    {
      int index = note % 12;
      int octave = note / 12 + 2;
      return getNoteNames()[index] + octave;
    }

    public final void setBlue(float value)
    {
      SpectrumState.setBlue(value);
    }

    /**
     * The band weight is the strongest amplitude seen in the band. frequencySums collects
     * frequency times amplitude, and amplitudeSums collects the amplitude. Together they give the
     * amplitude-weighted mean frequency later on.
     */
    public final void accumulate(int band, float amplitude, float frequency, float previous, float next)
    {
      getBinWeights()[band] = Math.max(amplitude, getBinWeights()[band]);
      // process zeroes levelMax each frame, so this tracks the largest band weight seen so far in
      // the frame.
      if (getLevelMax() < getBinWeights()[band])
        setLevelMax(getBinWeights()[band]);
      getFrequencySums()[band] += frequency * amplitude;
      getAmplitudeSums()[band] += amplitude;
    }

    /**
     * Rebuilds the twelve names from two space-separated lists: the seven naturals fill indices 0,
     * 2, 4, 5, 7, 9 and 11 in order, and each other index joins the natural below it with the
     * first accidental token, placed first when accidentalFirst is true. Example: "Do Re Mi Fa Sol
     * La Si" with "#" gives Do#, Re#; with accidentalFirst, #Do. Fewer than seven names make
     * List.get throw.
     */
    public final void setNoteNames(String notesN, String notesD, boolean accidentalFirst)
    {
      List names = StringsKt.split(notesN, new String[] { " " }, false, 0);
      List accidentals = StringsKt.split(notesD, new String[] { " " }, false, 0);
      int length = getNoteNames().length;
      for (int i = 0; i < length; i++)
      {
        switch (i)
        {
        case 0:
          getNoteNames()[i] = (String) names.get(0);
          break;
        case 1:
          if (accidentalFirst)
          {
            getNoteNames()[i] = (String) accidentals.get(0) + (String) names.get(0);
            break;
          }
          getNoteNames()[i] = (String) names.get(0) + (String) accidentals.get(0);
          break;
        case 2:
          getNoteNames()[i] = (String) names.get(1);
          break;
        case 3:
          if (accidentalFirst)
          {
            getNoteNames()[i] = (String) accidentals.get(0) + (String) names.get(1);
            break;
          }
          getNoteNames()[i] = (String) names.get(1) + (String) accidentals.get(0);
          break;
        case 4:
          getNoteNames()[i] = (String) names.get(2);
          break;
        case 5:
          getNoteNames()[i] = (String) names.get(3);
          break;
        case 6:
          if (accidentalFirst)
          {
            getNoteNames()[i] = (String) accidentals.get(0) + (String) names.get(3);
            break;
          }
          getNoteNames()[i] = (String) names.get(3) + (String) accidentals.get(0);
          break;
        case 7:
          getNoteNames()[i] = (String) names.get(4);
          break;
        case 8:
          if (accidentalFirst)
          {
            getNoteNames()[i] = (String) accidentals.get(0) + (String) names.get(4);
            break;
          }
          getNoteNames()[i] = (String) names.get(4) + (String) accidentals.get(0);
          break;
        case 9:
          getNoteNames()[i] = (String) names.get(5);
          break;
        case 10:
          if (accidentalFirst)
          {
            getNoteNames()[i] = (String) accidentals.get(0) + (String) names.get(5);
            break;
          }
          getNoteNames()[i] = (String) names.get(5) + (String) accidentals.get(0);
          break;
        case 11:
          getNoteNames()[i] = (String) names.get(6);
          break;
        default:
          break;
        }
      }
    }

    public final void setEnabled(boolean value)
    {
      SpectrumState.setEnabled(value);
    }

    /**
     * Analyses one magnitude spectrum frame indexed by bin and updates every shared result: band
     * weights and offsets, filtered levels, top bands, colour, threshold and ready flag. Does
     * nothing while disabled; bins below 10 are never examined.
     */
    public final void process(float[] freq)
    {
      Intrinsics.checkParameterIsNotNull(freq, "freq");
      if (!isEnabled())
        return;
      // The frequency cache follows the input length; entries from 10 up are recomputed every
      // frame and entries below 10 stay 0.
      if (getFreqs().length != freq.length)
        setFreqs(new float[freq.length]);
      int freqCount = getFreqs().length;
      // bin is shared across bands: each band's scan resumes from where the previous band rewound
      // it.
      int bin = 10;
      for (int i = 10; i < freqCount; i++)
      {
        getFreqs()[i] = AudioCapture.toFrequency(i);
      }
      int noteCount = getBinWeights().length;
      for (int i = 0; i < noteCount; i++)
      {
        getBinWeights()[i] = 0.0F;
        getFrequencySums()[i] = 0.0F;
        getAmplitudeSums()[i] = 0.0F;
      }
      // Colour and level maxima start fresh each frame; accumulate, filterHarmonics and addColor
      // rebuild them.
      setRed(0.0F);
      setGreen(0.0F);
      setBlue(0.0F);
      setLevelMax(0.0F);
      setHeldMax(0.0F);
      // Walk the spectrum bins once, assigning each bin to the band that contains it
      int bandCount = getBands().length;
      for (int band = 0; band < bandCount; band++)
      {
        if (getActiveBands()[band])
        {
          int binCount = freq.length;
          int startBin = bin;
          int inBand = 0;
          for (; bin < binCount; bin++)
          {
            float frequency = getFreqs()[bin];
            int position = getBands()[band].compareFrequency(frequency);
            // A bin below the band becomes the restart point, so after this band the scan rewinds
            // to the last bin below it and bins shared with the next, overlapping band are seen
            // again.
            if (position < 0)
            {
              startBin = bin;
              inBand = 0;
            }
            else
            {
              // The first bin above the band ends its scan.
              if (position > 0)
                break;
              // On the first bin inside the band, the amplitudes at both band edges are
              // interpolated between neighbouring bins, when the next bin exists, and added as
              // samples at the edge frequencies. Example: an edge at bin 20.25 uses freq[20] +
              // (freq[21] - freq[20]) × 0.25.
              if (position == 0 && inBand == 0)
              {
                float lowerBin = AudioCapture.toBins(getBands()[band].getLower());
                int lowerIndex = (int) lowerBin;
                float upperBin = AudioCapture.toBins(getBands()[band].getUpper());
                int upperIndex = (int) upperBin;
                int afterLower = lowerIndex + 1;
                if (afterLower < freq.length)
                {
                  accumulate(band, (freq[afterLower] - freq[lowerIndex]) * (lowerBin - lowerIndex) + freq[lowerIndex], getBands()[band].getLower(), -1.0F, -1.0F);
                }
                int afterUpper = upperIndex + 1;
                if (afterUpper < freq.length)
                {
                  accumulate(band, (freq[afterUpper] - freq[upperIndex]) * (upperBin - upperIndex) + freq[upperIndex], getBands()[band].getUpper(), -1.0F, -1.0F);
                }
              }
              float amplitude = freq[bin];
              // bin never drops below 10, so bin - 1 stays in range.
              float previous = freq[bin - 1];
              int nextBin = bin + 1;
              accumulate(band, amplitude, frequency, previous, nextBin < freq.length ? freq[nextBin] : -1.0F);
              inBand = 1;
            }
          }
          // startBin is either the scan start or the last bin found below this band.
          bin = startBin;
        }
      }
      int weightCount = getBinWeights().length;
      for (int i = 0; i < weightCount; i++)
      {
        if (getActiveBands()[i])
        {
          if (getAmplitudeSums()[i] > 0.0F)
          {
            // Weighted mean frequency minus the note centre, in half-band units, so the band edges
            // map to about -1 and 1. Example: A4 at 440 has half-width (466.16 - 440) / 2 = 13.08,
            // so a mean of 446.54 gives 0.5.
            getFrequencySums()[i] = (getFrequencySums()[i] / getAmplitudeSums()[i] - getBinFrequencies()[i]) / getBands()[i].getHalfWidth();
            // Averages with the previous value, so each frame's offset has weight one half and
            // older ones fade by halves.
            getSmoothedOffsets()[i] = (getSmoothedOffsets()[i] + getFrequencySums()[i]) / 2.0F;
          }
          else
          {
            // A band with no amplitude this frame decays its offset towards 0.
            getSmoothedOffsets()[i] = getSmoothedOffsets()[i] / 2.0F;
          }
        }
      }
      filterHarmonics(getBinWeights(), getBinHeights());
      // Countdown between checks for lowering the threshold.
      SpectrumState.setHoldFrames(SpectrumState.getHoldFrames() - 1);
      if (SpectrumState.getHoldFrames() <= 0)
      {
        // The candidate is midway between threshold and display level; ready means (t + d) / 2 / t
        // < 0.85, which holds exactly when d < 0.7 t. Example: threshold 1 and display 0.5 give
        // 0.75, so the threshold drops to 0.75; display 0.8 gives 0.9 and the threshold stays.
        float level = (getThreshold() + getDisplayLevel()) / 2.0F;
        setReady(level / getThreshold() < 0.85F);
        if (isReady())
          setThreshold(level);
        // The next check comes after twice MainActivity's frame rate in frames.
        SpectrumState.setHoldFrames(MainActivity.Companion.getFrameRate() * 2);
      }
      // A louder frame raises the threshold at once, sets ready and restarts the countdown.
      if (getThreshold() < getDisplayLevel())
      {
        setThreshold(getDisplayLevel());
        setReady(true);
        SpectrumState.setHoldFrames(MainActivity.Companion.getFrameRate() * 2);
      }
      // The floor keeps the threshold positive for the division in the next check.
      if (getThreshold() < 0.001F)
        setThreshold(0.001F);
      // Runs last, after addColor has summed colour for every active band during filterHarmonics.
      normalizeColor();
    }

    public final void setPeakFlags(boolean[] value)
    {
      Intrinsics.checkParameterIsNotNull(value, "<set-?>");
      SpectrumState.setPeakFlags(value);
    }

    /**
     * Band positions count from the first active band, so position 0 names the lowest active note.
     */
    public final String bandName(int band)
    {
      return noteName(band + getFirstBandIndex());
    }

    public final void setGreen(float value)
    {
      SpectrumState.setGreen(value);
    }

    public final void setReady(boolean value)
    {
      SpectrumState.setReady(value);
    }

    public final void setFreqs(float[] value)
    {
      Intrinsics.checkParameterIsNotNull(value, "<set-?>");
      SpectrumState.setFreqs(value);
    }

    public final String[] getNoteNames()
    {
      return SpectrumState.getNoteNames();
    }

    /**
     * Returns a band's smoothed offset minus its correction, or 0 for an index out of range. For
     * bands with at least 24 bands above them (0 to 47 of 72) it averages the corrected offsets of
     * the band and the band one octave up. Example: offsets 0.2 and 0.4 with corrections 0.05 and
     * 0.01 give (0.15 + 0.39) / 2 = 0.27.
     */
    public final float getDeviation(int band)
    {
      if (band < getSmoothedOffsets().length && band >= 0)
      {
        if (band + 24 < getSmoothedOffsets().length)
        {
          float deviation = getSmoothedOffsets()[band] - getCorrections()[band];
          float[] levels = getSmoothedOffsets();
          int octaveUp = band + 12;
          return (deviation + (levels[octaveUp] - getCorrections()[octaveUp])) / 2.0F;
        }
        return getSmoothedOffsets()[band] - getCorrections()[band];
      }
      return 0.0F;
    }

    public final int getBlueValue()
    {
      return SpectrumState.getBlueValue();
    }

    public final void setThreshold(float value)
    {
      SpectrumState.setThreshold(value);
    }

    public final void setPeakHold(boolean value)
    {
      SpectrumState.setPeakHold(value);
    }

    public final float getBlue()
    {
      return SpectrumState.getBlue();
    }

    public final void setLevelMax(float value)
    {
      SpectrumState.setLevelMax(value);
    }

    public final void setBlueValue(int value)
    {
      SpectrumState.setBlueValue(value);
    }

    /**
     * Through normalizeColor, bright mode gives silent frames 254 on every channel and peaks 254 ×
     * 0.993 ≈ 252; dark mode gives silent frames 0 and peaks 254 × 0.55 ≈ 140.
     */
    public final void setBrightMode(boolean bright)
    {
      float level;
      if (bright)
      {
        SpectrumState.setMaxColor(254.0F);
        level = 0.743F;
      }
      else
      {
        SpectrumState.setMaxColor(0.0F);
        level = 0.3F;
      }
      SpectrumState.setBrightness(level);
    }

    public final void setHeldMax(float value)
    {
      SpectrumState.setHeldMax(value);
    }

    public final void setGreenValue(int value)
    {
      SpectrumState.setGreenValue(value);
    }

    public final boolean isReady()
    {
      return SpectrumState.isReady();
    }

    public final void setSmoothedLevel(float value)
    {
      SpectrumState.setSmoothedLevel(value);
    }

    public final void setTopBand(int value)
    {
      SpectrumState.setTopBand(value);
    }

    public final float[] getFreqs()
    {
      return SpectrumState.getFreqs();
    }

    public final int getGreenValue()
    {
      return SpectrumState.getGreenValue();
    }

    public final void setRed(float value)
    {
      SpectrumState.setRed(value);
    }

    public final void setSecondBand(int value)
    {
      SpectrumState.setSecondBand(value);
    }

    public final float getGreen()
    {
      return SpectrumState.getGreen();
    }

    public final void setFirstBandIndex(int value)
    {
      SpectrumState.setFirstBandIndex(value);
    }

    /**
     * The reference level is the adaptive threshold maintained by process.
     */
    public final float getReferenceLevel()
    {
      return getThreshold();
    }

    public final void setActiveBandCount(int value)
    {
      SpectrumState.setActiveBandCount(value);
    }

    public final float getThreshold()
    {
      return SpectrumState.getThreshold();
    }

    public final void setRedValue(int value)
    {
      SpectrumState.setRedValue(value);
    }

    public final int getConcertIndex()
    {
      return SpectrumState.getConcertIndex();
    }

    public final int getTopBand()
    {
      return SpectrumState.getTopBand();
    }

    public final int getSecondBand()
    {
      return SpectrumState.getSecondBand();
    }

    public final float getLevelMax()
    {
      return SpectrumState.getLevelMax();
    }

    public final float[] getBinFrequencies()
    {
      return SpectrumState.getBinFrequencies();
    }

    public final float[] getCorrections()
    {
      return SpectrumState.getCorrections();
    }

    public final Band[] getBands()
    {
      return SpectrumState.getBands();
    }

    public final int getFirstBandIndex()
    {
      return SpectrumState.getFirstBandIndex();
    }

    public final boolean[] getActiveBands()
    {
      return SpectrumState.getActiveBands();
    }

    public final int getActiveBandCount()
    {
      return SpectrumState.getActiveBandCount();
    }

    public final float[] getOutputLevels()
    {
      return getBinHeights();
    }

    public final boolean isDebugMode()
    {
      return SpectrumState.isDebugMode();
    }

    public final float[] getSmoothedOffsets()
    {
      return SpectrumState.getSmoothedOffsets();
    }

    public final float[] getBinSum()
    {
      return SpectrumState.getBinSum();
    }

    public final float[] getBinWeights()
    {
      return SpectrumState.getBinWeights();
    }

    public final float getHeldMax()
    {
      return SpectrumState.getHeldMax();
    }

    /**
     * Frequency interval of one note; setRange sets the edges and caches the half-width that
     * process uses to normalise offsets.
     */
    public static final class Band
    {
      private float lower;
      private float upper;
      private float halfWidth;

      public final float getUpper()
      {
        return upper;
      }

      // 0 inside the band, -1 below it, 1 above it
      public final int compareFrequency(float frequency)
      {
        // Both edges count as inside, so a frequency in the overlap of two adjacent bands belongs
        // to each. A NaN frequency fails both tests and is reported as above.
        if (frequency >= lower && frequency <= upper)
          return 0;
        if (frequency < lower)
          return -1;
        return 1;
      }

      public final void setRange(float lowerBound, float upperBound)
      {
        lower = lowerBound;
        upper = upperBound;
        // The absolute value keeps the half-width positive even when the bounds are passed in
        // reverse order.
        halfWidth = Math.abs(upper - lower) / 2.0F;
      }

      public final float getHalfWidth()
      {
        return halfWidth;
      }

      public final float getLower()
      {
        return lower;
      }
    }
  }
}
