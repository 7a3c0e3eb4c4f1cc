/*
 * Gives a PeakTracker's current source array clamped reads, so process's moving average can reach
 * past either end: index -1 reads element 0, and index length reads the last element.
 */
package ru.talrolor.furie.peak;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Reads the tracker's current source values, clamping the index to the array bounds.
final class SourceLookup extends Lambda implements Function1 {
    final PeakTracker tracker;
    /**
     * Reads getSource afresh on each call, so it sees the array process assigns after this lookup
     * is created.
     */
    public final float sourceAt(int sourceIndex) {
        return sourceIndex < 0 ? PeakTracker.getSource(tracker)[0] : (sourceIndex >= PeakTracker.getSource(tracker).length ? PeakTracker.getSource(tracker)[PeakTracker.getSource(tracker).length - 1] : PeakTracker.getSource(tracker)[sourceIndex]);
    }

    @Override
    public Object invoke(Object value) {
        return this.sourceAt(((Number)value).intValue());
    }

    SourceLookup(PeakTracker tracker) {
        super(1);
        this.tracker = tracker;
    }
}
