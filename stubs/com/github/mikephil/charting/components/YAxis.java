// Stand-in for MPAndroidChart (not served by any reachable registry): only what this program calls.
package com.github.mikephil.charting.components;

/** The vertical axis, labelled along the left side. */
public class YAxis extends AxisBase {
}
