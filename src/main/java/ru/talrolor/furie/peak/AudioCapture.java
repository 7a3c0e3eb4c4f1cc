/*
 * Captures audio on a background thread and turns each buffer of PCM samples into a row of
 * averaged levels in a five-slot ring, posting the finished slot index to a Handler. initRecorder
 * must run first: it probes encodings, channel layouts and candidate rates, and the first usable
 * combination fixes sampleRate, frameSize, chunks, the buffers and frameDuration. recordLoop then
 * opens an AudioRecord with those statics and keeps reading until running is cleared. It also
 * tracks the measured milliseconds per frame, which the bin/frequency helpers use in place of the
 * nominal frameDuration once timings exist. All state is static and shared with the Handler's
 * consumer, and failures are reported as a message with what = -1.
 */
package ru.talrolor.furie.peak;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import ru.talrolor.furie.MyApp;
import ru.talrolor.furie.microphones.AudioSettingsActivity;

/**
 * A Thread whose run does the setup if needed and then stays in recordLoop until stopRecording
 * clears running.
 */
public class AudioCapture extends Thread {

    public static int channels = 1; // 1, or 2 for stereo
    /**
     * Initial value only; initRecorder replaces it with the real time per frame, computed from the
     * chosen rate, frame size and chunk count.
     */
    public static float frameDuration = channels * 333.33334f;
    private static AudioManager audioManager;
    private static Handler handler;
    /**
     * highThreshold and lowThreshold bound msPerFrame; a smoothed value outside them is thrown
     * away and reset to frameDuration.
     */
    static float highThreshold = 3 * frameDuration;
    static float lowThreshold = 0.2f * frameDuration;
    /**
     * Samples per FFT frame after averaging; getBinCount reports half of it per channel.
     */
    public static int frameSize = 4096 / 2;
    public static boolean prefer8Bit = false;
    public static boolean useAltRates = false;
    public static int sampleRate = 44100;
    /**
     * Saved full-scale levels per encoding: initRecorder copies one into fullScale, and updateMax
     * writes raised values back here so later setups reuse them.
     */
    public static float fullScale8 = 1.f;
    public static float fullScale16 = 10.f;
    static float fullScale = 32768.f;
    /**
     * Smoothed measured duration of a frame in ms, updated by recordLoop and read by toBins and
     * the frequency helpers.
     */
    public static float msPerFrame = frameDuration;
    /**
     * Five rows, one per ring slot, each holding frameSize * channels averaged levels; the posted
     * index names the row just filled.
     */
    public static float[][] levels = new float[0][0];
    public static boolean running = false;
    public static boolean started = false;
    static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    static int encoding = AudioFormat.ENCODING_PCM_8BIT;
    static int minBufferSize = 2048;
    static int frameLength = frameSize;
    /**
     * Raw samples averaged into one level, chosen in initRecorder so a frame spans about a third
     * of a second.
     */
    static int chunks = 4;
    static short[][] pcm16 = new short[0][0];
    static byte[][] pcm8 = new byte[0][0];
    static AudioRecord recorder;
    private static float[] timings = new float[0];
    /**
     * Written by the recording thread and read by the frequency helpers on other threads, hence
     * volatile.
     */
    private static volatile int latestIndex = 0;
    static long startTime = 0;
    /**
     * Counts frames since start; as it goes from 7 downwards it selects ever slower averaging of
     * msPerFrame.
     */
    static int countdown = 7;

    /**
     * Parallel with sampleRates: the frame size at index i is used with the rate at index i, and
     * the same holds for the Alt pair.
     */
    final static int[] frameSizes = new int[]{
            4096, 4096, 8192, 4096, 4096
    };

    final static int[] sampleRates = new int[]{
            16000, 48000, 22050, 44100, 96000
    };

    final static int[] frameSizesAlt = new int[]{
            16384, 16384, 8192
    };

    final static int[] sampleRatesAlt = new int[]{
            48000, 44100, 96000
    };

    public static int getBinCount() {
        return channels * frameSize / 2;
    }

    public static String formatDb(float value) {
        // Maps 0 to 0 and fullScale to 100 on a log curve; for example value = fullScale / 9 gives
        // log10(2) * 100, rounded to 30.
        return Integer.toString(Math.round((float) (Math.log10(value * 9 / fullScale + 1) * 100)));
    }

    /**
     * Sends what = 1 with the slot index; for a non-negative index pending messages are dropped
     * first, so a slow consumer only sees the newest frame.
     */
    private static void postFrame(int index) {
        if (handler == null) return;
        if (index >= 0)
            handler.removeCallbacksAndMessages(null);
        handler.sendMessage(handler.obtainMessage(1, index));
    }

    public static void setHandler(Handler newHandler) {
        handler = newHandler;
    }

    /**
     * Bin width in Hz is 1000 divided by the frame duration in ms. At 44100 Hz with frameSize 4096
     * and 3 chunks the frame lasts about 278.6 ms, so the width is about 3.59 Hz and 2048 bins
     * reach about 7350 Hz.
     */
    public static float getTopFrequency() {

        float bins = channels * frameSize / 2.0f;
        float binWidth = 1000.f / frameDuration;

        // The measured msPerFrame is used only once the latest slot has a timing above 1 ms.
        if (latestIndex < timings.length && timings[latestIndex] > 1.f)
            binWidth = 1000.f / msPerFrame;

        return bins * binWidth;
    }

    public static String formatPercent(float value) {
        float percent = (float) (Math.log10(value * 9 / fullScale + 1) * 100);
        return String.format(Locale.ROOT, "%.1f", percent) + "%";
    }

    public static float getNominalTopFrequency() {
        // Same as getTopFrequency but always from the nominal frameDuration, ignoring measured
        // timing.
        return channels * frameSize / 2.f * (1000.f / frameDuration);
    }

    public static float toFrequency(float bin) {
        float freq;

        // Bins past the last one are clamped to the top frequency.
        if (bin > channels * frameSize / 2) {
            freq = getTopFrequency();
        } else {
            freq = 1000.f / frameDuration;

            if (latestIndex < timings.length && timings[latestIndex] > 1.f)
                freq = 1000.f / msPerFrame;

            freq = bin * freq;
        }

        return freq;
    }

    public static float toNominalFrequency(float bin) {
        float freq;

        if (bin > channels * frameSize / 2) {
            freq = getNominalTopFrequency();
        } else {
            freq = 1000.f / frameDuration;
            freq = bin * freq;
        }
        return freq;
    }

    /**
     * Timing state is reset on every call, even when an earlier call already succeeded and returns
     * at once.
     */
    public static boolean initRecorder() {
        audioManager = (AudioManager) MyApp.appContext.getSystemService(Context.AUDIO_SERVICE);
        countdown = 7;
        startTime = System.currentTimeMillis();
        msPerFrame = frameDuration;

        if (started)
            return true;

        // Releases any previous recorder before the format is changed under it.
        stopRecording();

        final int[] frameSizes, sampleRates;

        if (useAltRates) {
            frameSizes = frameSizesAlt;
            sampleRates = sampleRatesAlt;
        } else {
            frameSizes = AudioCapture.frameSizes;
            sampleRates = AudioCapture.sampleRates;
        }

        final int[] channelConfigs = new int[] {
          AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO
        };

        // The preferred encoding comes first, so it wins whenever any rate works with it.
        int[] encodings = new int[]{ prefer8Bit ?
           AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT,
                prefer8Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT
        };

        // Stays empty when no device is selected or the API level is below 23, and an empty list
        // means no rate is filtered out.
        ArrayList<Integer> availableRates = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= 23) {
            AudioDeviceInfo device = AudioSettingsActivity.Companion.getSelectedInputDevice();

            if (device != null) {
                int[] rates = device.getSampleRates();
                if (rates != null) {
                    for (int i = 0; i < rates.length; i++)
                        availableRates.add(rates[i]);
                }
            }
        }

        // Encoding is the outer loop and channel layout the middle one, so the first rate that
        // works in the earliest combination is taken and the method returns.
        for (int enc : encodings)
            for (int channelLayout : channelConfigs)
                for (int i = 0; i < sampleRates.length; i++) {
                    final int r = sampleRates[i];

                    if (availableRates.size() > 0)
                        if (!availableRates.contains(r))
                            continue; // skip non-available

                    minBufferSize = AudioRecord.getMinBufferSize(r,
                            channelLayout, enc);

                    // Rejects error codes and buffers smaller than 256 bytes.
                    if (minBufferSize < 256 || minBufferSize == AudioRecord.ERROR
                            || minBufferSize == AudioRecord.ERROR_BAD_VALUE)
                        continue;

                    channelConfig = channelLayout;
                    encoding = enc;
                    sampleRate = r;
                    frameSize = frameSizes[i];

                    // Example: 44100 / (4096 * 3) = 3.59, truncated to 3 chunks; low rates with
                    // large frames would give 0, hence the floor of 1.
                    chunks = (int) (sampleRate / (frameSize * 3f));

                    if (chunks < 1)
                        chunks = 1;

                    // Each of the five slots holds one read of frameSize * chunks samples per
                    // channel; fullScale is taken from the saved value for the chosen encoding.
                    if (encoding == AudioFormat.ENCODING_PCM_8BIT) {
                        pcm8 = new byte[5][frameSize * chunks * channels];
                        fullScale = fullScale8;
                    } else {
                        pcm16 = new short[5][frameSize * chunks * channels];
                        fullScale = fullScale16;
                    }

                    // Milliseconds to collect frameSize * chunks samples, times channels: 1000 /
                    // (44100 / 12288) = 278.6 ms for mono.
                    frameDuration = 1000f / ((float) sampleRate / (frameSize * chunks)) * channels;
                    lowThreshold = 0.4f * frameDuration;
                    highThreshold = 3 * frameDuration;

                    msPerFrame = frameDuration;
                    frameLength = frameSize;
                    levels = new float[5][frameLength * channels];
                    timings = new float[5];

                    // Each slot starts with the per-channel frame time, so the helpers switch to
                    // msPerFrame as soon as the loop begins.
                    Arrays.fill(timings, frameDuration / channels);

                    started = true;

                    return true;
                }

        // No combination worked: started stays false and the handler receives the error message.
        msPerFrame = frameDuration;
        started = false;
        notifyError();

        return false;
    }

    /**
     * Inverse of toFrequency using the measured frame time; 440 Hz at 278.6 ms gives about 122.6
     * bins. Results below bin 10 become 0, since bins under 10 are left out of the spectrum.
     */
    public static float toBins(float frequency) {
        float ret;
        ret = frequency * msPerFrame / 1000f;
        if (ret < 10f) ret = 0.0f;
        return ret;
    }

    public static boolean isEightBit() {
        return (encoding == AudioFormat.ENCODING_PCM_8BIT);
    }

    /**
     * Only ever raises fullScale, and stores the new value in the slot for the current encoding.
     */
    public static void updateMax(float max) {
        if (fullScale < max) {
            fullScale = max;
            if (isEightBit())
                fullScale8 = fullScale;
            else
                fullScale16 = fullScale;
        }
    }

    public static boolean recordLoop() {
        int bufferSize;
        int stereoOffset;
        long t;
        int i, j, k, q, z;

        if (recorder != null)
            stopRecording();

        running = true;

        AudioSource: {
            // The recorder buffer is four times the larger of minBufferSize and sampleRate, e.g.
            // 176400 for 44100 Hz.
            bufferSize = (minBufferSize < sampleRate) ? sampleRate * 4 : minBufferSize * 4;
            // UNPROCESSED from API 24 on, otherwise the plain MIC source.
            recorder = new AudioRecord(Build.VERSION.SDK_INT >= 24 ?
                    MediaRecorder.AudioSource.UNPROCESSED :
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    channelConfig,
                    encoding,
                    bufferSize
            );

            if (Build.VERSION.SDK_INT >= 23) {
                AudioDeviceInfo device = AudioSettingsActivity.Companion.getSelectedInputDevice();

                recorder.setPreferredDevice(device);

                // For a Bluetooth SCO input, the audio mode is set to normal and SCO is started;
                // any exception there is ignored and recording goes on.
                if (device != null && audioManager != null)
                    if (device.isSource()
                            && device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                        try {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            audioManager.setBluetoothScoOn(true);
                            audioManager.startBluetoothSco();
                            break AudioSource;
                        } catch (Exception ignored) {
                        }

                break AudioSource;
            }
        }

        // A recorder that failed to initialise is released and reported instead of being read.
        if ((recorder.getState() != AudioRecord.STATE_INITIALIZED)) {
            running = false;
            stopRecording();
            notifyError();
            return false;
        }

        // From here bufferSize is the number of samples per read, not the recorder's byte size.
        bufferSize = frameSize * chunks;

        try {
            recorder.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            running = false;
            stopRecording();
            notifyError();
            return false;
        }

        countdown = 7;
        startTime = System.currentTimeMillis();
        // For stereo the second read goes into the back half of the slot; for mono the offset is
        // 0.
        stereoOffset = bufferSize * (channels - 1);

        int size;
        float timing;

        // clearing previous buffers

        for (j = 0; j < pcm16.length; j++)
            Arrays.fill(pcm16[j], (short) 0);

        for (j = 0; j < pcm8.length; j++)
            Arrays.fill(pcm8[j], (byte) 0);

        // i: current buffer, j: buffer read into, k: previous buffer

        i = 0;
        // k holds the previous slot, so the first frame pairs with slot 4.
        k = 4;

        while (running) {

            // For stereo the read goes into the next slot and is copied into the back half of the
            // current one; mono reads straight into the current slot.
            if (channels == 2)
                j = (i + 1) % 5;
            else
                j = i;


            if (encoding == AudioFormat.ENCODING_PCM_8BIT) {
                if (recorder != null) {
                    size = recorder.read(pcm8[j], 0, bufferSize);

                    if (channels == 2)
                        // append the new chunk to the current buffer
                        System.arraycopy(pcm8[j], 0, pcm8[i], stereoOffset, bufferSize);
                } else {
                    size = 0;
                }
            } else {
                if (recorder != null) {
                    size = recorder.read(pcm16[j], 0, bufferSize);

                    if (channels == 2)
                        System.arraycopy(pcm16[j], 0, pcm16[i], stereoOffset, bufferSize);
                } else {
                    size = 0;
                }
            }

            // stopRecording from another thread ends the loop here, and the method returns true.
            if (!running) break;

            if (recorder == null) {
                running = false;
                return false;
            }

            if (size == AudioRecord.ERROR_INVALID_OPERATION || size == AudioRecord.ERROR_BAD_VALUE) {
                running = false;
                stopRecording();
                notifyError();
                return false;
            }

            // Reads shorter than chunks samples, including 0, are skipped without advancing
            // startTime, so the next frame's timing covers both.
            if (size < chunks) continue;

            z = 0;

            // Each level is the mean of chunks consecutive samples; with 3 chunks, samples 0 to 2
            // make level 0 and samples 3 to 5 make level 1.
            for (q = 0; q < levels[i].length; q++) {
                if (z >= channels * bufferSize)
                    break;

                t = 0;
                int count = 0;

                for (int c = 0; c < chunks; c++) {
                    // Averages chunks consecutive samples into one level; an 8-bit sample is
                    // unsigned, centred at 128.
                    t += (encoding == AudioFormat.ENCODING_PCM_8BIT) ? ((pcm8[i][z] & 0xFF) - 128) : (pcm16[i][z]);
                    z++;
                    count++;
                    if (z >= channels * bufferSize) break;
                }

                // count is at least 1 because the inner loop runs once whenever z is below the
                // limit.
                levels[i][q] = (float) t / count;
            }

            t = System.currentTimeMillis();

            timing = (float) (t - startTime);
            timings[i] = timing;

            // For stereo the previous slot's time is added, since one frame then spans two reads.
            if (channels > 1)
                timing += timings[k];

            // The first three frames (countdown 7 to 5) leave msPerFrame alone. Later frames are
            // blended with heavier history, and early stages also pull towards frameDuration. With
            // countdown 4, msPerFrame 278.6 and a 300 ms frame, the result is (300 + 278.6 +
            // 278.6) / 3 = 285.7.
            if (countdown <= -35)
                msPerFrame = (timing + msPerFrame * 345) / 346;
            else if (countdown <= -20)
                msPerFrame = (timing + msPerFrame * 85) / 86;
            else if (countdown <= -10)
                msPerFrame = (timing + msPerFrame * 35 + frameDuration) / 37;
            else if (countdown <= 0)
                msPerFrame = (timing + msPerFrame * 15 + frameDuration) / 17;
            else if (countdown < 5)
                msPerFrame = (timing + msPerFrame + frameDuration) / 3;

            countdown--;

            if (msPerFrame > highThreshold || msPerFrame < lowThreshold)
                msPerFrame = frameDuration;

            // The index is published before the post so the consumer's frequency lookups see this
            // slot's timing.
            latestIndex = i;

            if (running) postFrame(i);

            // The interval for the next frame is measured from the end of this one.
            startTime = t;
            k = i;
            i = (i + 1) % 5;
        }

        return true;
    }

    /**
     * Clears running first so recordLoop exits after its current read; stop, release and the SCO
     * shutdown each swallow their own exceptions.
     */
    public static void stopRecording() {
        running = false;

        if (recorder == null)
            return;

        try {
            recorder.stop();
        } catch (Exception e) {
        }

        try {
            if (recorder != null) {
                recorder.release();
            }
        } catch (Exception e) {
        }

        try {
            if (recorder != null) {
                recorder.release();
            }
        } catch (Exception ignored) {
        }

        recorder = null;

        try {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        } catch (Exception e) {
        }
    }

    private static void notifyError() {
        if (handler == null) return;
        // what = -1 signals a failed setup or read.
        handler.sendMessage(handler.obtainMessage(-1, null));
    }

    @Override
    public void run() {
        // A failed setup, or no handler to receive frames, ends the thread without recording.
        if (!started)
            initRecorder();

        if (!started)
            return;

        if (handler == null)
            return;

        recordLoop();
    }
}
