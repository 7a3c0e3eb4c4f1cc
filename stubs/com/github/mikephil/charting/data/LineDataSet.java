// Stand-in for MPAndroidChart (not served by any reachable registry): only what this program calls.
package com.github.mikephil.charting.data;

import java.util.List;

/** A data set drawn as a polyline through its entries. */
public class LineDataSet extends DataSet {
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setLineWidth(float width) {
        // Unlike the library, no 0 to 10 clamp or dp conversion.
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
