// Stand-in for MPAndroidChart (not served by any reachable registry): only what this program calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.renderer.scatter.IShapeRenderer;

import java.util.List;

/** A data set drawn as one shape per entry by its shape renderer. */
public class ScatterDataSet extends DataSet implements IScatterDataSet {
    private IShapeRenderer shapeRenderer;
    private float shapeSize = 15f;
    private float holeRadius = 0f;
    private int holeColor = 0xFFFFFFFF;

    public ScatterDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setShapeRenderer(IShapeRenderer renderer) {
        shapeRenderer = renderer;
    }

    public IShapeRenderer getShapeRenderer() {
        return shapeRenderer;
    }

    public void setScatterShapeSize(float size) {
        shapeSize = size;
    }

    @Override
    public float getScatterShapeSize() {
        return shapeSize;
    }

    public void setScatterShapeHoleRadius(float radius) {
        holeRadius = radius;
    }

    @Override
    public float getScatterShapeHoleRadius() {
        return holeRadius;
    }

    public void setScatterShapeHoleColor(int color) {
        holeColor = color;
    }

    @Override
    public int getScatterShapeHoleColor() {
        return holeColor;
    }
}
