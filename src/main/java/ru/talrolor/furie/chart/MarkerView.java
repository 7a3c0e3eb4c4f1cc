/*
 * Popup marker for the chart that fills its text from the highlighted entry. While
 * SpectrumState.analyzer is enabled it shows the note name for the entry's bin with a tuning tag,
 * and that bin's frequency to one decimal; otherwise it shows the whole-hertz value converted from
 * the entry's band position and the entry's value formatted by AudioCapture.formatPercent.
 */
package ru.talrolor.furie.chart;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.Locale;

import ru.talrolor.furie.idle.SpectrumState;
import ru.talrolor.furie.peak.AudioCapture;
import ru.talrolor.furie.peak.Spectrum;
import ru.evvotec.spectrum.R;

public class MarkerView extends com.github.mikephil.charting.components.MarkerView {

    private MPPointF offset;
    public TextView contentText;
    public View pointView;

    public MarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        contentText = findViewById(R.id.markerContent);
        pointView = findViewById(R.id.viewPoint);
    }

    @Override
    public MPPointF getOffset() {
        if (offset == null) {
            // Computed from the view size on the first call and then cached, placing the marker
            // centred above the point; later size changes are not picked up.
            offset = new MPPointF(-(getWidth() / 2), -getHeight());
        }
        return offset;
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        String suffix;
        if (SpectrumState.analyzer.isEnabled()) {
            // Entry x counts from the analyzer's first band, so adding getFirstBandIndex turns it
            // into an analyzer index.
            int index = Math.round(entry.getX()) + SpectrumState.analyzer.getFirstBandIndex();
            float deviation = SpectrumState.analyzer.getDeviation(index);
            String percent = Integer.toString(Math.round(100 * deviation));
            // Deviation below 0.04 in size shows (ok), below 0.09 a signed ok, and anything larger
            // the rounded percent: -0.12 shows (-12%), 0.12 shows (+12%).
            if (Math.abs(deviation) < 0.09f) {
                if (Math.abs(deviation) < 0.04f) {
                    suffix = " (ok)";
                } else {
                    suffix = deviation > 0.0f ? " (+ok)" : " (-ok)";
                }
            } else if (deviation > 0.0f) {
                suffix = " (+" + percent + "%)";
            } else {
                suffix = " (" + percent + "%)";
            }

            contentText.setText(SpectrumState.analyzer.noteName(index) + suffix
                    + "\n"
                    + String.format(Locale.ROOT, "%.1f", SpectrumState.analyzer.getBinFrequencies()[index])
                    + " Hz");
        } else {
            contentText.setText(String.format(Locale.ROOT, "%.0f", Spectrum.bandToFrequency(entry.getX())) + " Hz"
                    + "\n"
                    + (AudioCapture.formatPercent(entry.getY())));
        }

        super.refreshContent(entry, highlight);
    }

}
