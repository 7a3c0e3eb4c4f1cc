package ru.talrolor.furie.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import b.a.a.a.d.o;
import b.a.a.a.g.b.j;

import c.d.b.i;

public final class HighlightRenderer implements b.a.a.a.j.a.a_2 {

    private final Paint dotPaint = new Paint();

    @Override
    public void a(Canvas canvas, j dataSet, b.a.a.a.k.j transformer,
                  float x, float y, Paint renderPaint, o entry) {
        i.b(canvas, "c");
        i.b(dataSet, "dataSet");
        i.b(renderPaint, "renderPaint");
        i.b(entry, "entry");

        float viewHeight = canvas.getHeight();
        // Entries at or under 0.01 draw no highlight.
        if (entry.c() <= 0.01f) {
            return;
        }

        float oldWidth = renderPaint.getStrokeWidth();
        renderPaint.setStrokeWidth(10f);
        renderPaint.setAntiAlias(true);
        // Clamps to the top edge so the circle stays on the canvas.
        if (y < 0.0f) {
            y = 0.0f;
        }
        canvas.drawCircle(x, y + 3.0f, 6.0f, renderPaint);
        canvas.drawLine(x, y + 2.0f, x, viewHeight, renderPaint);

        dotPaint.setColor(dataSet.aa());
        dotPaint.setAntiAlias(false);
        canvas.drawCircle(x, y + 3.0f, 3.0f, dotPaint);
        // The shared paint's stroke width is restored because the chart reuses it after this call;
        // anti-alias is left on.
        renderPaint.setStrokeWidth(oldWidth);
    }
}
