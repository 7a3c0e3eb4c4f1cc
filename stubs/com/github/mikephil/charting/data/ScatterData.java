// Stand-in for MPAndroidChart (not served by any reachable registry): only what this program calls.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

/** The scatter data sets of a chart. */
public class ScatterData {
    private final List<ScatterDataSet> dataSets;

    public ScatterData(ScatterDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<ScatterDataSet> getDataSets() {
        return dataSets;
    }

    public ScatterDataSet getDataSetByIndex(int index) {
        // An index out of range throws here; the library returns null.
        return dataSets.get(index);
    }
}
