// Stand-in for MPAndroidChart (not served by any reachable registry): only what this program calls.
// A plain view: it draws its line and scatter data sets over the whole x range of their entries,
// the axis labels, and the marker at the highlighted entry; it has no zoom or animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/** Line and scatter data sets drawn on one pair of axes. */
public class CombinedChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private CombinedData data;
    private MarkerView marker;
    private Highlight[] highlighted;
    private OnChartGestureListener gestureListener;
    private float xMin;
    private float xMax = 1f;
    private float yMax = 1f;

    public CombinedChart(Context context) {
        this(context, null);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new Gestures());
    }

    public void setData(CombinedData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public CombinedData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    /** Marks the entry of line data set dataSetIndex nearest to x. */
    public void highlightValue(float x, int dataSetIndex) {
        highlightValues(new Highlight[]{new Highlight(x, dataSetIndex)});
    }

    /** null or an empty array clears the highlight. */
    public void highlightValues(Highlight[] highlights) {
        highlighted = highlights == null || highlights.length == 0 ? null : highlights;
        invalidate();
    }

    public Highlight[] getHighlighted() {
        return highlighted;
    }

    /** Shows the whole range of the data again (this stand-in always does), and redraws. */
    public void fitScreen() {
        notifyDataSetChanged();
    }

    /** Takes the axis ranges from the visible data sets' entries. */
    public void notifyDataSetChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMax = 0f;
        for (DataSet set : dataSets()) {
            if (!set.isVisible()) continue;
            for (Entry e : set.getValues()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) {
            xMin = 0f;
            xMax = 1f;
        }
        if (xMax - xMin < 1f) xMax = xMin + 1f;
        if (yMax <= 0f) yMax = 1f;
        invalidate();
    }

    private List<DataSet> dataSets() {
        List<DataSet> sets = new ArrayList<>();
        if (data != null && data.getLineData() != null) sets.addAll(data.getLineData().getDataSets());
        if (data != null && data.getScatterData() != null) sets.addAll(data.getScatterData().getDataSets());
        return sets;
    }

    private float pixelX(float x) {
        RectF r = viewPortHandler.getContentRect();
        return r.left + (x - xMin) / (xMax - xMin) * r.width();
    }

    private float pixelY(float y) {
        RectF r = viewPortHandler.getContentRect();
        // Values below zero are drawn on the bottom edge, so the y axis here always starts at 0,
        // while the library takes the y axis minimum from the data and shows negative values.
        return r.bottom - Math.max(0f, y) / yMax * r.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float text = labelPaint.getTextSize();
        // The content area is set from the label text size on each draw, while the library
        // computes its offsets from the axis label widths and the legend. This stub also draws no
        // grid lines, axis lines, legend or description.
        viewPortHandler.setContent(text * 3f, text, getWidth() - text, getHeight() - text * 1.6f);
        RectF r = viewPortHandler.getContentRect();
        if (r.width() <= 0 || r.height() <= 0) return;
        drawLabels(canvas, r, text);
        if (data == null) return;
        if (data.getLineData() != null) {
            for (LineDataSet set : data.getLineData().getDataSets()) {
                if (!set.isVisible() || set.getEntryCount() == 0) continue;
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(set.getColor());
                paint.setStrokeWidth(set.getLineWidth());
                Path path = new Path();
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    if (i == 0) path.moveTo(pixelX(e.getX()), pixelY(e.getY()));
                    else path.lineTo(pixelX(e.getX()), pixelY(e.getY()));
                }
                canvas.drawPath(path, paint);
            }
        }
        if (data.getScatterData() != null) {
            for (ScatterDataSet set : data.getScatterData().getDataSets()) {
                if (!set.isVisible() || set.getShapeRenderer() == null) continue;
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(set.getColor());
                for (Entry e : set.getValues()) {
                    set.getShapeRenderer().renderShape(canvas, set, viewPortHandler,
                            pixelX(e.getX()), pixelY(e.getY()), paint, e);
                }
            }
        }
        drawMarker(canvas);
    }

    private void drawLabels(Canvas canvas, RectF r, float text) {
        int count = Math.max(2, axisLeft.getLabelCount());
        labelPaint.setColor(axisLeft.getTextColor());
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < count; i++) {
            // The y labels split 0 to yMax into equal steps, while the library rounds its label
            // interval to a significant value.
            float value = yMax * i / (count - 1);
            canvas.drawText(axisLeft.getFormattedLabel(value), r.left - text / 3f, pixelY(value) + text / 3f, labelPaint);
        }
        count = Math.max(2, xAxis.getLabelCount());
        labelPaint.setColor(xAxis.getTextColor());
        labelPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            float value = xMin + (xMax - xMin) * i / (count - 1);
            canvas.drawText(xAxis.getFormattedLabel(value), pixelX(value), r.bottom + text * 1.3f, labelPaint);
        }
    }

    private void drawMarker(Canvas canvas) {
        if (marker == null || highlighted == null || data.getLineData() == null) return;
        for (Highlight h : highlighted) {
            if (h.getDataSetIndex() >= data.getLineData().getDataSets().size()) continue;
            LineDataSet set = data.getLineData().getDataSetByIndex(h.getDataSetIndex());
            Entry nearest = null;
            for (Entry e : set.getValues()) {
                if (nearest == null || Math.abs(e.getX() - h.getX()) < Math.abs(nearest.getX() - h.getX())) nearest = e;
            }
            if (nearest == null || !set.isVisible()) continue;
            marker.refreshContent(nearest, h);
            marker.draw(canvas, pixelX(nearest.getX()), pixelY(nearest.getY()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureListener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Every gesture is reported as NONE, at both start and end, while the library's touch
            // listener reports the gesture it recognised, such as a drag or a zoom.
            gestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
        }
        gestureDetector.onTouchEvent(event);
        if (gestureListener != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
            gestureListener.onChartGestureEnd(event, ChartTouchListener.ChartGesture.NONE);
        }
        return true;
    }

    private final class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (gestureListener != null) gestureListener.onChartSingleTapped(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (gestureListener != null) gestureListener.onChartDoubleTapped(e);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (gestureListener != null) gestureListener.onChartLongPressed(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (gestureListener != null) gestureListener.onChartFling(e1, e2, velocityX, velocityY);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The scroll is only reported and the chart never pans, while the library moves the
            // view of a zoomed chart with the drag.
            if (gestureListener != null) gestureListener.onChartTranslate(e2, -distanceX, -distanceY);
            return true;
        }
    }
}
