// Stand-in for MPAndroidChart (not served by any reachable registry): only what this program calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/** An axis: its labels' formatter, colour and count. */
public class AxisBase {
    private IAxisValueFormatter formatter;
    private int textColor = 0xFF000000;
    private int labelCount = 6;

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    /** Labels are the value rounded to a whole number until a formatter is set. */
    public String getFormattedLabel(float value) {
        return formatter == null ? String.valueOf(Math.round(value)) : formatter.getFormattedValue(value, this);
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * Stored as given here. The library clamps the count to 2..25.
     */
    public void setLabelCount(int count) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }
}
