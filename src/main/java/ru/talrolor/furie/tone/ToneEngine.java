/*
 * Synthesizes a mono 16-bit sine tone at 44100 Hz and streams it through an AudioTrack, keeping
 * all state in static fields behind the single generator object. generateTone fills the shared
 * buffer with a rising sine and starts play on a new thread. play builds a fresh track and loops,
 * writing the buffer and then refilling it. restartTone changes frequency mid-loop and saves the
 * old tone so refills crossfade into the new one; arm extends the run. releaseTrack tears the
 * track down, and isPlaying does the same once the deadline passes.
 */
package ru.talrolor.furie.tone;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import ru.talrolor.furie.microphones.AudioSettingsActivity;
import ru.talrolor.furie.peak.AudioCapture;

public final class ToneEngine {
    private static int sampleRate;
    /**
     * Tone frequency in Hz; generateTone only accepts values from 20 to getTopFrequency(), while
     * restartTone stores whatever it is given.
     */
    private static float frequency;
    /**
     * Peak sample value of the current tone, ramped up per sample and capped at 32700 so samples
     * fit in a short.
     */
    private static int amplitude;
    /**
     * Sample index into the current tone, not an angle: sample n is sin(n * angularStep), and the
     * index restarts at 0 for each new tone.
     */
    private static int phase;
    /**
     * Radians per sample, 2π·frequency/sampleRate; at 441 Hz this is 2π/100, about 0.0628, which
     * gives 100 samples per cycle.
     */
    private static float angularStep;
    /**
     * Buffers handled by play's loop since the last reset to 1; the loop stops at 200, so a run is
     * 199 passes, about 49.75 s.
     */
    private static int bufferCount;
    /**
     * Together with the two fields below, this is the outgoing tone as restartTone found it, which
     * play mixes in with a fading weight.
     */
    private static float previousAngularStep;
    private static int previousAmplitude;
    private static int previousPhase;
    /**
     * Wall-clock deadline in milliseconds; once it has passed, isPlaying releases the track, and 0
     * marks a released track.
     */
    private static long deadline;
    /**
     * The live track or null; play's loop ends on its next check once this is null.
     */
    private static AudioTrack track;
    /**
     * One reused array of sampleRate/4 samples: play writes it out, then overwrites it in place
     * with the next samples.
     */
    private static short[] buffer;
    public static final ToneGenerator generator;

    public static final int getAmplitude() {
        return amplitude;
    }

    public static final void setFrequency(float value) {
        frequency = value;
    }

    public static final void setAmplitude(int value) {
        amplitude = value;
    }

    public static final void setDeadline(long value) {
        deadline = value;
    }

    public static final void setTrack(AudioTrack audioTrack) {
        track = audioTrack;
    }

    public static final AudioTrack getTrack() {
        return track;
    }

    public static final void setAngularStep(float value) {
        angularStep = value;
    }

    public static final void setPhase(int value) {
        phase = value;
    }

    public static final float getFrequency() {
        return frequency;
    }

    public static final void setPreviousAngularStep(float value){
        previousAngularStep = value;
    }

    public static final void setBufferCount(int value){
        bufferCount = value;
    }

    public static final int getPhase(){
        return phase;
    }

    public static final void setPreviousAmplitude(int value){
        previousAmplitude = value;
    }

    public static final float getAngularStep() {
        return angularStep;
    }

    public static final void setPreviousPhase(int value){
        previousPhase = value;
    }

    public static final long getDeadline(){
        return deadline;
    }

    public static final int getBufferCount(){
        return bufferCount;
    }

    public static final int getPreviousAmplitude(){
        return previousAmplitude;
    }

    public static final int getPreviousPhase(){
        return previousPhase;
    }

    public static final float getPreviousAngularStep(){
        return previousAngularStep;
    }

    public static final short[] getBuffer(){
        return buffer;
    }

    public static final int getSampleRate() {
        return sampleRate;
    }


    /**
     * Holds no state: its accessors forward to ToneEngine's static fields, so every caller shares
     * one tone, and the private constructor leaves generator as the only instance.
     */
    public static final class ToneGenerator {
        private ToneGenerator(){
        }

        public final float getFrequency() {
            return ToneEngine.getFrequency();
        }

        public final void setPhase(int value) {
            ToneEngine.setPhase(value);
        }

        public final void setFrequency(float value) {
            ToneEngine.setFrequency(value);
        }

        public final int getPhase() {
            return ToneEngine.getPhase();
        }

        public final int getAmplitude() {
            return ToneEngine.getAmplitude();
        }

        public final int getSampleRate() {
            return ToneEngine.getSampleRate();
        }

        public final float getAngularStep() {
            return ToneEngine.getAngularStep();
        }

        public final void setAngularStep(float value) {
            ToneEngine.setAngularStep(value);
        }

        public final void setDeadline(long value) {
            ToneEngine.setDeadline(value);
        }

        public final int getBufferCount() {
            return ToneEngine.getBufferCount();
        }


        public final int getPreviousAmplitude(){
            return ToneEngine.getPreviousAmplitude();
        }

        public final int getPreviousPhase() {
            return ToneEngine.getPreviousPhase();
        }

        public final float getPreviousAngularStep(){
            return ToneEngine.getPreviousAngularStep();
        }

        public final long getDeadline() {
            return ToneEngine.getDeadline();
        }

        /**
         * Silences, flushes, pauses, stops and releases the track, each step in its own try so an
         * exception in one still lets the later ones run.
         */
        public final void releaseTrack() {
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    AudioTrack current = ToneEngine.track;
                    if (current != null) {
                        current.setVolume(0.0F);
                    }
                }
            } catch (Exception e) {
            }
            try {
                AudioTrack current = ToneEngine.track;
                if (current != null) {
                    current.flush();
                }
            } catch (Exception e) {
            }
            try {
                AudioTrack current = ToneEngine.track;
                if (current != null) {
                    current.pause();
                }
            } catch (Exception e) {
            }
            try {
                AudioTrack current = ToneEngine.track;
                if (current != null) {
                    current.stop();
                }
            } catch (Exception e) {
            }
            try {
                AudioTrack current = ToneEngine.track;
                if (current != null) {
                    current.release();
                }
            } catch (Exception e) {
            }
            // Nulling the reference is how play's loop and isPlaying see that the track is gone;
            // the deadline drops to 0 as well.
            ToneEngine.setTrack(null);
            this.setDeadline(0L);
        }

        /**
         * Tests the deadline first, so once it has passed this releases the track and returns
         * false even mid-tone. Otherwise it is true only for a track reporting PLAYSTATE_PLAYING,
         * and a failing query counts as false.
         */
        public final boolean isPlaying() {
            long currentMillis = System.currentTimeMillis();
            long trackDeadline = this.getDeadline();
            boolean playing = false;
            if (currentMillis > trackDeadline) {
                this.releaseTrack();
                this.setDeadline(0L);
                return false;
            }
            if (ToneEngine.getTrack() == null) {
                return false;
            }
            try {
                AudioTrack current = ToneEngine.getTrack();
                if (current != null && current.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    playing = true;
                }
            } catch (Exception e) {
            }
            return playing;
        }

        public final void setAmplitude(int amplitude) {
            ToneEngine.setAmplitude(amplitude);
        }

        public final void setPreviousAmplitude(int value){
            ToneEngine.setPreviousAmplitude(value);
        }

        public final void setPreviousPhase(int value) {
            ToneEngine.setPreviousPhase(value);
        }

        public final void setPreviousAngularStep(float value){
            ToneEngine.setPreviousAngularStep(value);
        }

        public final void setBufferCount(int value){
            ToneEngine.setBufferCount(value);
        }

        /**
         * Gives play's loop a fresh run: resetting bufferCount to 1 allows 199 more buffers, and
         * the deadline moves 50000 ms ahead so isPlaying keeps the track for that long.
         */
        public final void arm(){
            this.setBufferCount(1);
            this.setDeadline(System.currentTimeMillis() + 50000L);
        }

        /**
         * Frequencies below 20 Hz or above getTopFrequency() are ignored, and no playback starts.
         */
        public final void generateTone(float frequency){
            // The range checks come before any state changes, so a rejected frequency leaves the
            // current tone and track as they were.
            if(frequency < 20.0F){
                return;
            }
            if(frequency > AudioCapture.getTopFrequency()){
                return;
            }
            // The buffer is prefilled so play's first write carries sound. Amplitude starts at 100
            // and rises by 7 before each sample, reaching the 32700 cap at the 4658th sample,
            // about 0.1 s in. play then runs on its own thread because it blocks for the whole
            // tone.
            this.setAmplitude(100);
            this.setPhase(0);
            this.setFrequency(frequency);
            this.setAngularStep((float)((double)(this.getFrequency() * 2.0F) * Math.PI / (double)this.getSampleRate()));
            int length = ToneEngine.getBuffer().length;

            for(int index = 0; index < length; ++index) {
                if (this.getAmplitude() < 32700) {
                    this.setAmplitude(this.getAmplitude() + 7);
                }

                if (this.getAmplitude() < 0) {
                    this.setAmplitude(0);
                }

                if (this.getAmplitude() > 32700) {
                    this.setAmplitude(32700);
                }

                ToneEngine.getBuffer()[index] = (short)(int)(Math.sin((double)this.getPhase() * (double)this.getAngularStep()) * (double)this.getAmplitude());
                this.setPhase(this.getPhase() + 1);
            }

            (new Thread(PlaybackStarter.instance)).start();
        }

        /**
         * Touches neither the track nor the buffer, so it changes what is heard only while play's
         * loop is running. Samples already in the buffer are written before the new frequency
         * starts.
         */
        public final void restartTone(float frequency){
            // keep the previous tone's state so playback can fade it out while the new one fades in
            setPreviousPhase(getPhase());
            setPreviousAngularStep(getAngularStep());
            setPreviousAmplitude(getAmplitude());
            // The new tone starts silent at phase 0; play's loop raises it by 5 per sample while
            // the saved tone fades.
            setAmplitude(0);
            setPhase(0);
            setFrequency(frequency);
            setAngularStep((float)((double)(getFrequency() * 2.0F) * Math.PI / (double)getSampleRate()));
            // Without arm, a loop near its 200-buffer limit would end shortly after the change.
            arm();
        }

        /**
         * Blocks until the tone ends. It keeps the phase and amplitude it finds, so the state and
         * buffer must be set up beforehand, as generateTone does.
         */
        public final void play() {
            try {
                // The old track goes first, and the deadline is set only afterwards because
                // releaseTrack zeroes it.
                this.releaseTrack();
                this.setDeadline(System.currentTimeMillis() + 50000L);
                // During this 500 ms pause the track is null and the deadline lies ahead, so
                // isPlaying returns false without releasing anything.
                Thread.sleep(500L);
                if (Build.VERSION.SDK_INT >= 23) {
                    // The byte size is the sample count times 2 (16-bit PCM).
                    ToneEngine.setTrack((new AudioTrack.Builder())
                                    .setAudioAttributes((new AudioAttributes.Builder())
                                            .setUsage(AudioAttributes.USAGE_MEDIA)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .build())
                                    .setAudioFormat(
                                            (new AudioFormat.Builder())
                                                    .setSampleRate(this.getSampleRate())
                                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                                    .build())
                            .setTransferMode(AudioTrack.MODE_STREAM)
                                    .setBufferSizeInBytes(ToneEngine.getBuffer().length * 2)
                                    .build());
                    if (ToneEngine.getTrack() != null){
                        ToneEngine.getTrack().setPreferredDevice(AudioSettingsActivity.Companion.getSelectedOutputDevice());
                    }
                } else {
                    // On older APIs the same settings, on the music stream.
                    ToneEngine.setTrack(new AudioTrack(AudioManager.STREAM_MUSIC, this.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, ToneEngine.getBuffer().length * 2, AudioTrack.MODE_STREAM));
                }
                try {
                    // The track is at volume 0 from here until play() has been called, and it is
                    // raised to 1.0 right after; both steps need API 21.
                    if (Build.VERSION.SDK_INT >= 21) {
                        AudioTrack mutedTrack = ToneEngine.getTrack();
                        if (mutedTrack != null) {
                            mutedTrack.setVolume(0.0F);
                        }
                    }
                } catch (Exception e) {
                }

                // Reset so a new run gets its full 199 passes even if an earlier run left the
                // counter at 200 or 1000.
                this.setBufferCount(1);

                try {
                    AudioTrack startedTrack = ToneEngine.getTrack();
                    if (startedTrack != null) {
                        startedTrack.play();
                    }
                    try {
                        if (Build.VERSION.SDK_INT >= 21) {
                            AudioTrack loudTrack = ToneEngine.getTrack();
                            if (loudTrack != null) {
                                loudTrack.setVolume(1.0F);
                            }
                        }
                    } catch (Exception e) {
                    }

                    // The loop ends once bufferCount reaches 200, or once the track has been
                    // released elsewhere. Each pass is 11025 samples, 0.25 s.
                    while ((this.getBufferCount() < 200 || System.currentTimeMillis() < this.getDeadline())
                            && this.getBufferCount() < 200 && ToneEngine.getTrack() != null) {
                        AudioTrack outputTrack = ToneEngine.getTrack();
                        if (outputTrack != null) {
                            // In stream mode this write blocks until the samples are queued, so
                            // the loop runs at playback speed rather than as fast as it can
                            // compute.
                            outputTrack.write(ToneEngine.getBuffer(), 0, ToneEngine.getBuffer().length);
                        }

                        // The buffer just written is then refilled, so each pass computes the
                        // samples that the next pass writes.
                        int length = ToneEngine.getBuffer().length;

                        for (int index = 0; index < length; ++index) {
                            if (this.getAmplitude() < 0) {
                                this.setAmplitude(0);
                            }

                            if (this.getAmplitude() > 32700) {
                                this.setAmplitude(32700);
                            }

                            float envFactor;
                            // The new amplitude rises by 5 per sample from 0, so after restartTone
                            // this mixing branch covers the first 6500 samples, about 0.15 s.
                            // After generateTone the prefill has already reached the cap, so only
                            // the plain branch runs.
                            if (this.getAmplitude() < 32500) {
                                // mix in the fading previous tone while the new one ramps up
                                envFactor = 1.0F - this.getAmplitude() / 32700.0F - 0.01F;
                                if (envFactor < 0.0F) {
                                    envFactor = 0.0F;
                                }

                                ToneEngine.getBuffer()[index] = (short) (int) (Math.sin((double) this.getPreviousPhase() * (double) this.getPreviousAngularStep()) * (double) (this.getPreviousAmplitude() * envFactor) + Math.sin((double) this.getPhase() * (double) this.getAngularStep()) * (double) this.getAmplitude());
                                // Only the old tone's phase advances here; by the time this branch
                                // is left, its weight is already 0.
                                this.setPreviousPhase(this.getPreviousPhase() + 1);
                            } else {
                                ToneEngine.getBuffer()[index] = (short) (int) (Math.sin((double) this.getPhase() * (double) this.getAngularStep()) * (double) this.getAmplitude());
                            }

                            this.setPhase(this.getPhase() + 1);
                            if (this.getAmplitude() < 32700) {
                                this.setAmplitude(this.getAmplitude() + 5);
                            }
                        }
                        this.setBufferCount(this.getBufferCount() + 1);
                    }
                } catch (Exception e) {
                    // Any exception while playing ends the run: the deadline is zeroed, the
                    // counter is pushed past the 200 limit, and the track is released.
                    this.setDeadline(0L);
                    this.setBufferCount(1000);
                    this.releaseTrack();
                }
                this.releaseTrack();
            } catch (InterruptedException e) {
                // Only the 500 ms sleep can be interrupted. It falls after the old track was
                // released and before the new one is built, so no track is left open when this
                // rethrows.
                throw sneakyThrow(e);
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }


    static {
        // sampleRate must be set before buffer, whose length of 44100 / 4 = 11025 samples depends
        // on it.
        sampleRate = 44100;
        generator = new ToneEngine.ToneGenerator();
        bufferCount = 1;
        buffer = new short[sampleRate / 4];
        frequency = 20.0F;
        amplitude = 32700;
    }
}
