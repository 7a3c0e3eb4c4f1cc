/*
 * One tick of a RepeatTouchListener's hold: while the pressed view stays enabled it reschedules
 * itself after the interval and then fires the click; once the view is disabled it cancels
 * everything pending on the handler and clears the press. It stops when ACTION_UP removes it.
 */
package ru.talrolor.furie.tone;

import android.view.View;

public final class HoldRepeater implements Runnable {

    final RepeatTouchListener owner;

    HoldRepeater(RepeatTouchListener owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        if (RepeatTouchListener.getPressedView(owner).isEnabled()) {
            RepeatTouchListener.getHandler(owner).postDelayed(this, RepeatTouchListener.getIntervalMillis(owner));
            View.OnClickListener listener = RepeatTouchListener.getListener(owner);
            if (listener != null) {
                listener.onClick(RepeatTouchListener.getPressedView(owner));
            }
        } else {
            RepeatTouchListener.getHandler(owner).removeCallbacksAndMessages(null);
            if (RepeatTouchListener.getPressedView(owner) != null) {
                RepeatTouchListener.getPressedView(owner).setPressed(false);
            }
            RepeatTouchListener.setPressedView(owner, null);
        }
    }
}
