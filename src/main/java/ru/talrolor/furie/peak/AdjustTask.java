/*
 * Runnable that CalibrationCurve.scheduleAdjust posts after a delay; it keeps one band's drag
 * values and applies them through adjustGain with spline rebuilding.
 */
package ru.talrolor.furie.peak;

final class AdjustTask implements Runnable {
    final CalibrationCurve owner;
    final int band;
    final int height;
    final int target;
    AdjustTask(CalibrationCurve owner, int band, int height, int target) {
        this.owner = owner;
        this.band = band;
        this.height = height;
        this.target = target;
    }
    @Override public void run() {
        owner.adjustGain(band, height, target, true);
    }
}
