/*
 * A FrameLayout that clips its children to a rounded rectangle and can draw a border along that
 * outline. Each corner has a radius and a rounded flag, and radius gives 0 for a corner that is
 * not rounded. Every setter calls invalidate, so dispatchDraw rebuilds the path from the current
 * values on each draw. The border is drawn only when its width is above 0.
 */
package com.evdedex.lp_structured_content.ui.customlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that clips its child to rounded corners and draws a border along them. Corners are
 * given in the order bottom-left, top-left, top-right, bottom-right; a corner that is not rounded
 * stays square whatever its radius.
 */
public class RoundedCornersLayout extends FrameLayout {
    private final float[] radii = new float[4];
    /**
     * All corners start rounded, so setCornerRadii alone is enough to round them.
     */
    private final boolean[] rounded = {true, true, true, true};
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public RoundedCornersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        // With width 0, dispatchDraw skips the border, so there is no border until setBorderWidth
        // gets a positive value.
        borderPaint.setStrokeWidth(0);
    }

    public void setCornerRadii(float bottomLeft, float topLeft, float topRight, float bottomRight) {
        radii[0] = bottomLeft;
        radii[1] = topLeft;
        radii[2] = topRight;
        radii[3] = bottomRight;
        invalidate();
    }

    public void setRoundedEdges(boolean bottomLeft, boolean topLeft, boolean topRight, boolean bottomRight) {
        rounded[0] = bottomLeft;
        rounded[1] = topLeft;
        rounded[2] = topRight;
        rounded[3] = bottomRight;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(float width) {
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * Setting a corner to not rounded keeps its radius stored. Turning the corner back on brings
     * the radius back.
     */
    private float radius(int corner) {
        return rounded[corner] ? radii[corner] : 0;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        path.reset();
        // Path takes x/y pairs from the top-left corner, clockwise.
        float topLeft = radius(1), topRight = radius(2), bottomRight = radius(3), bottomLeft = radius(0);
        // The array takes x and y pairs from the top-left corner going clockwise. The bottom-left
        // value from index 0 therefore goes last.
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()),
                new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft},
                Path.Direction.CW);
        int saved = canvas.save();
        // The clip is saved and restored around the children's drawing only, so the border drawn
        // afterwards is not cut to the path.
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saved);
        if (borderPaint.getStrokeWidth() > 0) {
            canvas.drawPath(path, borderPaint);
        }
    }
}
