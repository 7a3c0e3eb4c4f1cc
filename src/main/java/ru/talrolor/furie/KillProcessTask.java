/*
 * Runnable that kills the process with the stored pid and swallows any exception the call throws.
 */
package ru.talrolor.furie;

final class KillProcessTask implements Runnable {
    final int pid;

    KillProcessTask(int pid) {
        this.pid = pid;
    }

    @Override
    public final void run() {
        try {
            android.os.Process.killProcess(pid);
        } catch (Exception ignored) {
        }
    }
}
