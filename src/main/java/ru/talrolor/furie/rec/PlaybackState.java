/*
 * Keeps one shared clip and AudioTrack in static fields and plays 16-bit mono PCM through them.
 * playSamples stores the clip and hands startPlayback to a new thread. startPlayback, serialized
 * on the controller, stops the old track and sets a deadline of now plus 500 ms plus the clip
 * length. It then waits those 500 ms, builds a static-mode track, writes the whole clip and plays
 * it. isPlaying combines that deadline with the track's play state, and stopPlayback mutes, stops
 * and releases the track and clears both fields.
 */
package ru.talrolor.furie.rec;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;

import kotlin.jvm.internal.Intrinsics;

public final class PlaybackState {
   private static AudioTrack track;
   /**
    * The end time of the current clip in epoch milliseconds; 0 means none, which isPlaying treats
    * as already passed.
    */
   private static long deadline;
   public static final PlaybackController controller;
   /**
    * Samples are both played and timed as mono 16-bit PCM at this rate.
    */
   private static int sampleRate = 16000;
   private static Handler handler;
   /**
    * Starts empty, so startPlayback returns early until samples are stored.
    */
   private static short[] samples;

   public static final AudioTrack getTrack() {
      return track;
   }

   public static final void setDeadline(long value) {
      deadline = value;
   }

   public static final void setTrack(AudioTrack value) {
      track = value;
   }

   static {
      controller = new PlaybackController();
      sampleRate = 16000;
      handler = new Handler();
      samples = new short[0];
   }

   public static final void setSamples(short[] value) {
      samples = value;
   }

   public static final long getDeadline() {
      return deadline;
   }

   public static final short[] getSamples() {
      return samples;
   }

   public static final int getSampleRate() {
      return sampleRate;
   }

   /**
    * The single instance is owned by PlaybackState, and its accessors read and write the shared
    * static fields, so every caller sees one track and one clip.
    */
   public static final class PlaybackController {
      private PlaybackController() {
      }

      public final long getDeadline() {
         return PlaybackState.getDeadline();
      }

      public final void setDeadline(long value) {
         PlaybackState.setDeadline(value);
      }

      /**
       * Stores the samples and starts playback on a new thread, since startPlayback sleeps and
       * blocks; startPlayback runs one call at a time, so a second call replaces the first's track.
       */
      public final void playSamples(short[] snd) {
         this.setSamples(snd);
         (new Thread(PlaybackRunnable.instance)).start();
      }

      public final void setSamples(short[] value) {
         // Rejects null with an exception before replacing the shared clip.
         Intrinsics.checkParameterIsNotNull(value, "<set-?>");
         PlaybackState.setSamples(value);
      }

      public final short[] getSamples() {
         return PlaybackState.getSamples();
      }

      public final int getSampleRate() {
         return PlaybackState.getSampleRate();
      }

      /**
       * This check has a side effect: once the deadline passes (always when it is 0) it releases
       * the track. During the 500 ms start delay the track is still null, so it reports false.
       */
      public final boolean isPlaying() {
         // playback is over once the expected end time has passed
         if(System.currentTimeMillis() > this.getDeadline()) {
            this.stopPlayback();
            this.setDeadline(0L);
            return false;
         } else if(PlaybackState.getTrack() == null) {
            return false;
         } else {
            boolean playing = false;
            try {
               AudioTrack current = PlaybackState.getTrack();
               // A failed query counts as not playing.
               if(current != null && current.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                  playing = true;
               }
            } catch (Exception e) {
               ;
            }

            return playing;
         }
      }

      public final synchronized void startPlayback() {
         // Releases any earlier track first, so only one plays at a time.
         this.stopPlayback();
         // An empty clip has nothing to play (a static track needs a buffer of at least one byte).
         if(this.getSamples().length == 0) {
            return;
         }
         // For example, 24000 samples at 16000 Hz give 1.5 s, truncated to 1500 ms, so the
         // deadline lands 2000 ms from now.
         long duration = (long)((float)this.getSamples().length / (float)this.getSampleRate() * 1000.0F);
         // The deadline is set before the 500 ms sleep and counts it, so it falls where the audio
         // ends.
         this.setDeadline(System.currentTimeMillis() + 500L + duration);
         try {
            Thread.sleep(500L);
         } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked and ends the thread before a track exists. The
            // deadline stays set, but isPlaying reports false because the track is null.
            throw sneakyThrow(e);
         }

         if(Build.VERSION.SDK_INT >= 23) {
            AudioTrack.Builder builder = new AudioTrack.Builder();
            AudioAttributes attributes = (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            AudioTrack.Builder withAttributes = builder.setAudioAttributes(attributes);
            AudioFormat format = (new AudioFormat.Builder()).setSampleRate(this.getSampleRate()).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build();
            // Static mode needs a buffer of the whole clip: two bytes per 16-bit PCM sample.
            PlaybackState.setTrack(withAttributes.setAudioFormat(format).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(this.getSamples().length * 2).build());
         } else {
            // Pre-23 path with the same settings.
            PlaybackState.setTrack(new AudioTrack(AudioManager.STREAM_MUSIC, this.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, this.getSamples().length * 2, AudioTrack.MODE_STATIC));
         }

         try {
            // AudioTrack.setVolume exists from API 21; a failure here is ignored and playback goes
            // on.
            if(Build.VERSION.SDK_INT >= 21) {
               AudioTrack current = PlaybackState.getTrack();
               if(current != null) {
                  current.setVolume(1.0F);
               }
            }
         } catch (Exception e) {
            ;
         }

         try {
            AudioTrack current = PlaybackState.getTrack();
            if(current != null) {
               // In static mode the whole clip must be written before play. Any failure clears the
               // deadline and releases the track.
               current.write(this.getSamples(), 0, this.getSamples().length);
            }

            current = PlaybackState.getTrack();
            if(current != null) {
               current.play();
            }
         } catch (Exception e) {
            this.setDeadline(0L);
            this.stopPlayback();
         }
      }

      /**
       * Each step has its own try, so a failing call cannot skip the later ones. It mutes first
       * and releases last, then clears the reference and deadline, leaving no track for isPlaying
       * to find.
       */
      public final void stopPlayback() {
         try {
            if(Build.VERSION.SDK_INT >= 21) {
               AudioTrack current = PlaybackState.getTrack();
               if(current != null) {
                  current.setVolume(0.0F);
               }
            }
         } catch (Exception e) {
            ;
         }

         try {
            AudioTrack current = PlaybackState.getTrack();
            if(current != null) {
               current.flush();
            }
         } catch (Exception e) {
            ;
         }

         try {
            AudioTrack current = PlaybackState.getTrack();
            if(current != null) {
               current.pause();
            }
         } catch (Exception e) {
            ;
         }

         try {
            AudioTrack current = PlaybackState.getTrack();
            if(current != null) {
               current.stop();
            }
         } catch (Exception e) {
            ;
         }

         try {
            AudioTrack current = PlaybackState.getTrack();
            if(current != null) {
               current.release();
            }
         } catch (Exception e) {
            ;
         }

         PlaybackState.setTrack(null);
         this.setDeadline(0L);
      }

      // rethrows a checked exception without declaring it
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
