/*
 * Runs synthesize with the stored index on the shared StoreRecord, then hands its PCM samples to
 * playSamples, which plays them on another thread.
 */
package ru.talrolor.furie.rec;

final class SampleRunnable implements Runnable {
   final int index;

   SampleRunnable(int index) {
      this.index = index;
   }

   @Override
   public final void run() {
      StoreRecord.Companion.getInstance().synthesize(this.index);
      PlaybackState.controller.playSamples(StoreRecord.Companion.getInstance().getPcmSamples());
   }
}
