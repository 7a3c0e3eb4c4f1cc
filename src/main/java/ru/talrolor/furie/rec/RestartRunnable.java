package ru.talrolor.furie.rec;

final class RestartRunnable implements Runnable {
   final ItemClickListener owner;

   RestartRunnable(ItemClickListener owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Calls updateState(1) on the adapter's outer object.
      this.owner.adapter.outer.updateState(1);
   }
}
