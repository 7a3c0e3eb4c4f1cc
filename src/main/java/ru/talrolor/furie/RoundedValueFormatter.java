/*
 * Axis formatter whose output depends on the analyzer. When the analyzer is enabled, each value is
 * rounded to a band index and shown by name. Otherwise it is converted with bandToFrequency and
 * printed as a whole number.
 */
package ru.talrolor.furie;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import ru.talrolor.furie.idle.SpectrumState;
import ru.talrolor.furie.peak.Spectrum;

final class RoundedValueFormatter implements IAxisValueFormatter {
    public static final RoundedValueFormatter INSTANCE = new RoundedValueFormatter();

    @Override
    public final String getFormattedValue(float value, AxisBase axis) {
        if (SpectrumState.analyzer.isEnabled()) {
            return SpectrumState.analyzer.bandName(Math.round(value));
        }
        return String.valueOf(Math.round(Spectrum.bandToFrequency(value)));
    }
}
