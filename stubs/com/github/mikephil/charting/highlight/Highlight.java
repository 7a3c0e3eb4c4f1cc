// Stand-in for MPAndroidChart (not served by any reachable registry): only what this program calls.
package com.github.mikephil.charting.highlight;

/** A highlighted x value of one line data set. */
public class Highlight {
    private final float x;
    private final int dataSetIndex;

    public Highlight(float x, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
