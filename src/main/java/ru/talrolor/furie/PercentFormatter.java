/*
 * Kotlin Function1 singleton that turns a band position into a suffix describing the analyzer's
 * deviation there; invoke unboxes its argument as a Number and delegates to formatPercent.
 */
package ru.talrolor.furie;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import ru.talrolor.furie.idle.SpectrumState;

final class PercentFormatter extends Lambda implements Function1 {
    public static final PercentFormatter INSTANCE = new PercentFormatter();

    PercentFormatter() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        return formatPercent(((Number) o).intValue());
    }

    /**
     * Example: deviation 0.25 gives " (+25%)"; |deviation| below 0.04 gives " (ok)", and from 0.04
     * up to 0.09 gives " (+ok)" or " (-ok)" by sign.
     */
    public final String formatPercent(int pos) {
        float deviation = SpectrumState.analyzer.getDeviation(pos);
        String num = String.valueOf(Math.round(100f * deviation));
        if (Math.abs(deviation) < 0.09f) {
            if (Math.abs(deviation) < 0.04f) return " (ok)";
            else return deviation > 0f ? " (+ok)" : " (-ok)";
        }
        // Only positive values get an explicit plus; negative ones keep num's own minus sign, so
        // -0.25 gives " (-25%)".
        return deviation > 0f ? " (+" + num + "%)" : " (" + num + "%)";
    }
}
