/*
 * Shape renderer for MPAndroidChart scatter sets that marks each point above 0.01 with a circle
 * drawn at 10-pixel stroke and a line down to the bottom of the canvas, then covers the circle's
 * centre with a smaller dot in the set's hole colour.
 */
package ru.talrolor.furie.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.renderer.scatter.IShapeRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import kotlin.jvm.internal.Intrinsics;

public final class HighlightRenderer implements IShapeRenderer {

    private final Paint dotPaint = new Paint();

    @Override
    public void renderShape(Canvas canvas, IScatterDataSet dataSet, ViewPortHandler viewPortHandler,
                  float x, float y, Paint renderPaint, Entry entry) {
        Intrinsics.checkParameterIsNotNull(dataSet, "dataSet");
        Intrinsics.checkParameterIsNotNull(renderPaint, "renderPaint");

        float viewHeight = canvas.getHeight();
        if (entry.getY() <= 0.01f) {
            return;
        }

        float oldWidth = renderPaint.getStrokeWidth();
        renderPaint.setStrokeWidth(10f);
        renderPaint.setAntiAlias(true);
        // Points above the top edge are pinned to y = 0 so the marker stays visible on the canvas.
        if (y < 0.0f) {
            y = 0.0f;
        }
        canvas.drawCircle(x, y + 3.0f, 6.0f, renderPaint);
        canvas.drawLine(x, y + 2.0f, x, viewHeight, renderPaint);

        // dotPaint is one field reused on every call; only its colour and anti-aliasing are set
        // each time.
        dotPaint.setColor(dataSet.getScatterShapeHoleColor());
        dotPaint.setAntiAlias(false);
        canvas.drawCircle(x, y + 3.0f, 3.0f, dotPaint);
        // renderPaint is shared with the chart's renderer, so its original stroke width is
        // restored.
        renderPaint.setStrokeWidth(oldWidth);
    }
}
