/*
 * A stateless task that starts playback of the shared clip; one instance serves every thread that
 * playSamples starts.
 */
package ru.talrolor.furie.rec;

final class PlaybackRunnable implements Runnable {
   public static final PlaybackRunnable instance = new PlaybackRunnable();

   @Override
   public final void run() {
      PlaybackState.controller.startPlayback();
   }
}
