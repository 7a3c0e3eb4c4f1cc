package ru.talrolor.furie.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import b.a.a.a.d.o;
import b.a.a.a.g.b.j;

import c.d.b.i;

public final class CrosshairRenderer implements b.a.a.a.j.a.a_2 {

    @Override
    public void a(Canvas canvas, j dataSet, b.a.a.a.k.j transformer,
                  float x, float y, Paint renderPaint, o entry) {
        i.b(canvas, "c");

        i.b(dataSet, "dataSet");
        i.b(renderPaint, "renderPaint");
        i.b(entry, "entry");

        float viewHeight = canvas.getHeight();
        // Zero or negative entries draw nothing.
        if (entry.c() <= 0) {
            return;
        }

        float halfWidth = dataSet.Y() / 2f;
        float oldWidth = renderPaint.getStrokeWidth();

        renderPaint.setStrokeWidth(dataSet.k());
        canvas.drawLine(x - halfWidth, y, x + halfWidth, y, renderPaint); // HORIZONTAL
        renderPaint.setStrokeWidth(2);
        canvas.drawLine(x, y, x, viewHeight, renderPaint); // VERTICAL
        // Restores the shared paint width changed for both lines.
        renderPaint.setStrokeWidth(oldWidth);
    }

}
