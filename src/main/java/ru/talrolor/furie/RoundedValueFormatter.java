package ru.talrolor.furie;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import ru.talrolor.furie.idle.SpectrumState;
import ru.talrolor.furie.peak.Spectrum;

final class RoundedValueFormatter implements IAxisValueFormatter {
    public static final RoundedValueFormatter INSTANCE = new RoundedValueFormatter();

    @Override
    public final String getFormattedValue(float value, AxisBase axis) {
        int hz;
        if (SpectrumState.analyzer.isEnabled()) {
            hz = Math.round(value);
            return SpectrumState.analyzer.bandName(hz);
        }
        hz = Math.round(Spectrum.levelForFrequency(value));
        return String.valueOf(hz);
    }
}
