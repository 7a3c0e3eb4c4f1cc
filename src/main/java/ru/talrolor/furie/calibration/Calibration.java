/*
 * Reads a raw resource of frequency/amplitude float pairs into one shared table, converting each
 * kept frequency to a band index with Spectrum.frequencyToBand and dividing amplitudes by their
 * mean. load clears the fields first, fills parallel arrays in which slots left at -1 hold no
 * record, and tracks the lowest and highest band; ready is set only after a complete pass, and any
 * exception leaves an empty, not-ready table. Companion.isInRange checks bins against that band
 * range only while the table is ready. The getters hand out the arrays themselves rather than
 * copies, and a later load replaces them with new arrays.
 */
package ru.talrolor.furie.calibration;

import java.io.DataInputStream;
import java.util.Arrays;

import ru.talrolor.furie.MyApp;
import ru.talrolor.furie.peak.AudioCapture;
import ru.talrolor.furie.peak.Spectrum;

public final class Calibration {

    public static final Companion companion = new Companion();
    private static final Calibration instance = new Calibration();
    /**
     * Holds band indices, not hertz, once loaded; -1 marks a slot with no kept record.
     */
    private float[] frequencies = new float[0];
    private float[] amplitudes = new float[0];
    /**
     * Largest kept amplitude, divided by the mean together with the amplitudes when normalization
     * happens.
     */
    private float maxAmplitude;
    private float mean;
    private float normalized;
    private int count;
    private boolean ready;
    /**
     * Both bounds are band indices and stay -1 until a kept record sets them.
     */
    private float minFrequency = -1.0f;
    private float maxFrequency = -1.0f;

    private Calibration() {
    }

    public static final Calibration getInstance() {
        return instance;
    }

    /**
     * Reads records until one reaches the top frequency; records at 20 or below are skipped but
     * leave their slot at -1, so filled slots may have gaps.
     */
    public final void load(int resId) {
        DataInputStream dataInputStream = null;
        try {
            this.ready = false;
            dataInputStream = new DataInputStream(MyApp.getAppContext().getResources().openRawResource(resId));
            // Each record is a pair of floats: frequency and amplitude.
            int available = (dataInputStream.available() / 2) / 4;
            // Slot count comes from the byte count: 803 bytes give (803 / 2) / 4 = 100 slots, so
            // trailing bytes short of a full record are dropped.
            this.frequencies = new float[available];
            this.amplitudes = new float[available];
            Arrays.fill(this.frequencies, -1.0f);
            Arrays.fill(this.amplitudes, -1.0f);
            this.maxAmplitude = 0.0f;
            this.mean = 0.0f;
            this.normalized = 0.0f;
            this.minFrequency = -1.0f;
            this.maxFrequency = -1.0f;
            float topFrequency = AudioCapture.getTopFrequency();
            int length = this.frequencies.length;
            double sum = 0.0d;
            int validCount = 0;
            for (int index = 0; index < length; index++) {
                // Once fewer than 8 bytes remain, the remaining indices are passed over without
                // reading.
                if (dataInputStream.available() < 8) {
                    continue;
                }
                float frequency = dataInputStream.readFloat();
                if (frequency >= topFrequency) {
                    dataInputStream.readFloat();
                    // Throws if the very first record already reaches the top frequency (index
                    // 0), which the catch turns into an empty, not-ready table.
                    this.maxFrequency = this.frequencies[index - 1];
                    break;
                } else if (frequency <= 20) {
                    dataInputStream.readFloat();
                } else {
                    this.frequencies[index] = Spectrum.frequencyToBand(frequency);
                    // The first kept record becomes the minimum, which is the lowest band only if
                    // the file lists frequencies in ascending order.
                    if (this.minFrequency < 0.0f) {
                        this.minFrequency = this.frequencies[index];
                    }
                    this.amplitudes[index] = dataInputStream.readFloat();
                    if (this.maxAmplitude < this.amplitudes[index]) {
                        this.maxAmplitude = this.amplitudes[index];
                    }
                    sum += this.amplitudes[index];
                    validCount++;
                }
            }
            dataInputStream.close();
            this.count = validCount;
            // With no cutoff record, or a skipped slot just before it, the maximum is the last
            // filled slot.
            for (int index = length - 1; this.maxFrequency < 0 && index >= 0; index--) {
                this.maxFrequency = this.frequencies[index];
            }
            // With no kept records the mean stays 0, so the else branch below zeroes the
            // amplitudes.
            if (this.count > 0) {
                this.mean = (float) (sum / this.count);
            }
            // Only filled slots are divided; skipped and unread slots stay at -1.
            if (this.mean > 0.001f) {
                for (int index = 0; index < length; index++) {
                    if (this.frequencies[index] >= 0.0f) this.amplitudes[index] = this.amplitudes[index] / this.mean;
                }
                this.normalized = 1.0f;
                // The maximum is scaled the same way: a mean of 2 and a maximum of 6 leave a
                // normalized maximum of 3.
                this.maxAmplitude /= this.mean;
            } else {
                // Every amplitude slot, including the -1 ones, becomes 0, while frequencies keep
                // their -1 markers.
                Arrays.fill(this.amplitudes, 0.0f);
            }
            this.ready = true;
        } catch (Exception e) {
            // The stream is closed on a failed read too.
            try {
                if (dataInputStream != null) dataInputStream.close();
            } catch (Exception ignored) {
            }
            this.ready = false;
            // minFrequency and maxFrequency are not cleared here; isInRange ignores them because
            // ready is false.
            this.frequencies = new float[0];
            this.amplitudes = new float[0];
            this.maxAmplitude = 0.0f;
            this.mean = 0.0f;
            this.normalized = 0.0f;
            this.count = 0;
        }
    }

    public final float getMaxFrequency() {
        return this.maxFrequency;
    }

    public final float getMinFrequency() {
        return this.minFrequency;
    }

    public final float[] getFrequencies() {
        return this.frequencies;
    }

    public final float getMaxAmplitude() {
        return this.maxAmplitude;
    }

    public final float[] getAmplitudes() {
        return this.amplitudes;
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * Setting false makes isInRange reject every bin without reloading the table.
     */
    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public static final class Companion {
        private Companion() {
        }

        public final Calibration getInstance() {
            return getCalibration();
        }

        public final boolean isInRange(int bin) {
            // An int bin is compared with float band bounds: with bounds 3.5 and 120.0, bins 4
            // through 120 pass.
            return getInstance().isReady() && bin <= getInstance().getMaxFrequency() && bin >= getInstance().getMinFrequency();
        }

        public final Calibration getCalibration() {
            return Calibration.getInstance();
        }
    }

}
