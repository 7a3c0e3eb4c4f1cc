package ru.talrolor.furie.rec;

final class RestartRunnable implements Runnable {
   final RecordsActivity owner;

   RestartRunnable(RecordsActivity owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // Closes the records screen with action 1.
      this.owner.returnAction(1);
   }
}
