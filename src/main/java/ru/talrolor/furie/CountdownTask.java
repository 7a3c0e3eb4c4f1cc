/*
 * Lowers the activity's countdown by one on each run and posts a handler message whose what and
 * obj are the same number. Example: 3 becomes 2 and posts 100; 2 becomes 1, is then set to -1 and
 * posts 101; from -1 onward nothing is posted.
 */
package ru.talrolor.furie;

import android.os.Handler;

final class CountdownTask implements Runnable {
    final MainActivity activity;

    CountdownTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity.setCountdown(activity, MainActivity.getCountdown(activity) - 1);
        if (MainActivity.getCountdown(activity) > 1) {
            Handler handler = MainActivity.getHandler(activity);
            handler.sendMessage(handler.obtainMessage(100, 100));

        } else if (MainActivity.getCountdown(activity) == 1) {
            MainActivity.setCountdown(activity, -1);
            Handler handler = MainActivity.getHandler(activity);
            handler.sendMessage(handler.obtainMessage(101, 101));

        }
    }
}
