/*
 * Shared Runnable instance whose run method does nothing.
 */
package ru.talrolor.furie.idle;

final class IdleTask implements Runnable {

    public static final IdleTask instance = new IdleTask();

    @Override
    public final void run() {
    }

}
