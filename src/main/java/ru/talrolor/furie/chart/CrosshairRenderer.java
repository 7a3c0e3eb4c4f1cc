/*
 * Shape renderer for MPAndroidChart scatter sets that draws each point with a positive y as a
 * horizontal bar as wide as the set's shape size, plus a 2-pixel vertical line from the point down
 * to the bottom of the canvas.
 */
package ru.talrolor.furie.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.renderer.scatter.IShapeRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import kotlin.jvm.internal.Intrinsics;

public final class CrosshairRenderer implements IShapeRenderer {

    @Override
    public void renderShape(Canvas canvas, IScatterDataSet dataSet, ViewPortHandler viewPortHandler,
                  float x, float y, Paint renderPaint, Entry entry) {
        Intrinsics.checkParameterIsNotNull(dataSet, "dataSet");
        Intrinsics.checkParameterIsNotNull(renderPaint, "renderPaint");

        float viewHeight = canvas.getHeight();
        if (entry.getY() <= 0) {
            return;
        }

        float halfWidth = dataSet.getScatterShapeSize() / 2f;
        float oldWidth = renderPaint.getStrokeWidth();

        // The set's hole radius is reused as the stroke width of the horizontal bar.
        renderPaint.setStrokeWidth(dataSet.getScatterShapeHoleRadius());
        canvas.drawLine(x - halfWidth, y, x + halfWidth, y, renderPaint); // HORIZONTAL
        renderPaint.setStrokeWidth(2);
        canvas.drawLine(x, y, x, viewHeight, renderPaint); // VERTICAL
        // renderPaint belongs to the chart's renderer, so its original stroke width is put back
        // before returning.
        renderPaint.setStrokeWidth(oldWidth);
    }

}
