// Stand-in for MPAndroidChart (not served by any reachable registry): only what this program calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Entries in ascending x order, with the colour and visibility they are drawn with. */
public abstract class DataSet {
    private final List<Entry> entries;
    private final String label;
    private int color = 0xFF000000;
    private boolean visible = true;

    protected DataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<Entry>() : entries;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public List<Entry> getValues() {
        return entries;
    }

    /** Replaces the entries, keeping the list object the chart draws from. */
    public void setValues(List<Entry> values) {
        // The library instead keeps the given list itself and recalculates its ranges.
        if (values != entries) {
            entries.clear();
            entries.addAll(values);
        }
    }

    public int getEntryCount() {
        return entries.size();
    }

    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void clear() {
        entries.clear();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
