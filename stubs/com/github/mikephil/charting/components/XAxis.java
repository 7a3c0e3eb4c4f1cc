// Stand-in for MPAndroidChart (not served by any reachable registry): only what this program calls.
package com.github.mikephil.charting.components;

/** The horizontal axis, labelled along the bottom. */
public class XAxis extends AxisBase {
}
