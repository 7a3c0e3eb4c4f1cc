/*
 * Single shared axis formatter that renders each value through AudioCapture.formatDb and ignores
 * the axis argument.
 */
package ru.talrolor.furie;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import ru.talrolor.furie.peak.AudioCapture;

final class LabelFormatter implements IAxisValueFormatter {
    public static final LabelFormatter INSTANCE = new LabelFormatter();

    @Override
    public final String getFormattedValue(float value, AxisBase axis) {
        return AudioCapture.formatDb(value);
    }
}
