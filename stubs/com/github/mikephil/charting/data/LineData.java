// Stand-in for MPAndroidChart (not served by any reachable registry): only what this program calls.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/** The line data sets of a chart. */
public class LineData {
    private final List<LineDataSet> dataSets;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public LineDataSet getDataSetByIndex(int index) {
        // An index out of range throws here; the library returns null.
        return dataSets.get(index);
    }
}
