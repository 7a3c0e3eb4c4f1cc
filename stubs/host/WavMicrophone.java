// Stand-in for the device's microphone, for running the program on Robolectric (its host): it feeds
// Android's AudioRecord (Robolectric's ShadowAudioRecord source) from a 16-bit PCM WAV file.
package host;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Plays a WAV file into every AudioRecord the program opens, resampled (linearly) to the rate the
 * AudioRecord was opened with, in real time, over and over; silence when no file is named. A WAV
 * with several channels is mixed down to one, which every channel of the AudioRecord then gets.
 */
public final class WavMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private final float[] signal;
    private final double step;
    private final int channels;
    private final long startNanos = System.nanoTime();
    private final int rate;
    private double position;
    private long framesDelivered;

    private WavMicrophone(float[] signal, int wavRate, AudioRecord record) {
        this.signal = signal;
        this.rate = record.getSampleRate();
        this.step = (double) wavRate / rate;
        this.channels = Math.max(1, record.getChannelCount());
    }

    /** Every AudioRecord opened from now on hears the WAV file (or silence for null). */
    public static void install(File wav) throws IOException {
        final float[] signal;
        final int wavRate;
        if (wav == null) {
            signal = new float[]{0f};
            wavRate = 8000;
        } else {
            ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            if (data.getInt(0) != 0x46464952 || data.getInt(8) != 0x45564157) throw new IOException(wav + ": not a WAV file");
            int pos = 12, format = 0, wavChannels = 0, rate = 0, bits = 0;
            float[] samples = null;
            while (pos + 8 <= data.limit() && samples == null) {
                int id = data.getInt(pos), size = data.getInt(pos + 4);
                if (id == 0x20746d66) { // "fmt "
                    format = data.getShort(pos + 8);
                    wavChannels = data.getShort(pos + 10);
                    rate = data.getInt(pos + 12);
                    bits = data.getShort(pos + 22);
                } else if (id == 0x61746164) { // "data"
                    if (format != 1 || bits != 16 || wavChannels < 1) throw new IOException(wav + ": not 16-bit PCM");
                    size = Math.min(size, data.limit() - pos - 8);
                    int frames = size / 2 / wavChannels;
                    samples = new float[Math.max(1, frames)];
                    for (int i = 0; i < frames; i++) {
                        float sum = 0f;
                        for (int c = 0; c < wavChannels; c++) sum += data.getShort(pos + 8 + (i * wavChannels + c) * 2);
                        samples[i] = sum / wavChannels;
                    }
                }
                pos += 8 + size + (size & 1);
            }
            if (samples == null) throw new IOException(wav + ": no data chunk");
            signal = samples;
            wavRate = rate;
        }
        // Robolectric asks for the source on every read: each AudioRecord keeps its own.
        Map<AudioRecord, WavMicrophone> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record ->
                sources.computeIfAbsent(record, r -> new WavMicrophone(signal, wavRate, r)));
    }

    private float next() {
        int i = (int) position;
        float fraction = (float) (position - i);
        float value = signal[i] + (signal[(i + 1) % signal.length] - signal[i]) * fraction;
        position += step;
        if (position >= signal.length) position -= signal.length;
        return value;
    }

    /** A blocking read returns when the samples it asks for would have been heard. */
    private void pace(int frames, boolean blocking) {
        framesDelivered += frames;
        // Counted from when this source was made: after a stall, reads return at once until they
        // catch up, where a real AudioRecord would drop the overrun audio.
        long due = startNanos + framesDelivered * 1_000_000_000L / rate;
        long wait = due - System.nanoTime();
        // A non-blocking read still gets every frame it asks for, ahead of time; AudioRecord would
        // return only what has been recorded.
        if (blocking && wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        int frames = sizeInShorts / channels;
        for (int f = 0; f < frames; f++) {
            short value = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(next())));
            for (int c = 0; c < channels; c++) audioData[offsetInShorts + f * channels + c] = value;
        }
        pace(frames, isBlocking);
        return frames * channels;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int frames = sizeInBytes / channels;
        for (int f = 0; f < frames; f++) {
            // 8-bit PCM is unsigned: silence is 128.
            byte value = (byte) (Math.max(-128, Math.min(127, Math.round(next() / 256f))) + 128);
            for (int c = 0; c < channels; c++) audioData[offsetInBytes + f * channels + c] = value;
        }
        pace(frames, isBlocking);
        return frames * channels;
    }
}
