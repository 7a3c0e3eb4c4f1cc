/*
 * Turns a press-and-hold on a view into repeated clicks. The listener fires once on touch-down,
 * and a Handler then runs HoldRepeater after delayMillis and every intervalMillis after that until
 * release. The pressed view is shared with HoldRepeater through the static accessors. The repeater
 * uses them to reschedule itself and fire the click, or to stop and clear the press once the view
 * becomes disabled.
 */
package ru.talrolor.furie.tone;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class RepeatTouchListener implements View.OnTouchListener {
    private final Handler handler;
    private long delayMillis;
    private long intervalMillis;
    private View.OnClickListener listener;
    private final HoldRepeater repeater;
    private View pressedView;

    /**
     * Throws IllegalArgumentException for a null listener or a negative delay or interval; the
     * 1000 ms defaults set first are replaced only when validation passes.
     */
    public RepeatTouchListener(long delayMillis, long intervalMillis, View.OnClickListener listener) {
        // Handler() binds to the Looper of the thread that builds this listener, so that thread
        // needs one and the repeats run on it.
        handler = new Handler();
        this.delayMillis = 1000L;
        this.intervalMillis = 1000L;
        repeater = new HoldRepeater(this);
        if (listener == null)
            throw new IllegalArgumentException("null runnable");

        if (delayMillis >= 0L && intervalMillis >= 0L) {
            this.delayMillis = delayMillis;
            this.intervalMillis = intervalMillis;
            this.listener = listener;
        } else {
            throw new IllegalArgumentException("negative interval");
        }
    }

    public static final View.OnClickListener getListener(RepeatTouchListener owner){
        return owner.listener;
    }

    public static final void setPressedView(RepeatTouchListener owner, View view){
        owner.pressedView = view;
    }

    public static final Handler getHandler(RepeatTouchListener owner){
        return owner.handler;
    }

    public static final long getIntervalMillis(RepeatTouchListener owner) {
        return owner.intervalMillis;
    }

    public static final View getPressedView(RepeatTouchListener owner) {
        return owner.pressedView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        switch(motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Removing first stops a second down from stacking two repeat chains; with delay
                // 500 and interval 100, clicks come at 0, 500, 600 and 700 ms while the view is
                // held.
                handler.removeCallbacks(repeater);
                handler.postDelayed(repeater, delayMillis);
                pressedView = view;
                if (pressedView != null) {
                    pressedView.setPressed(true);
                }
                if (listener != null) {
                    listener.onClick(view);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeater);
                // The repeater clears the pressed view once the view is disabled while held.
                if (pressedView != null) {
                    pressedView.setPressed(false);
                }
                pressedView = null;
                return true;
            case MotionEvent.ACTION_MOVE:
            default:
                return false;
        }
    }
}
