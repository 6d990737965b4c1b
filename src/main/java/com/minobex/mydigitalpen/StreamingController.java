/*
 * Maps pen coordinates onto the canvas and builds one stroke at a time as a Path. penDown must
 * come first, since addCoordinate ignores points until then. penUp stops further points but leaves
 * the Path intact for drawing. The constructor sets the scale from the canvas size and keeps it in
 * static fields.
 */
package com.minobex.mydigitalpen;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Turns the pen's coordinates into the stroke that the drawing screens draw on their canvas
 * bitmap: the pen's page, PAGE_WIDTH x PAGE_HEIGHT in pen units, is scaled onto the canvas, and
 * strokes are drawn in opaque black (which ImageUtil's crop looks for).
 */
public class StreamingController {

    /** The page in pen coordinate units (A4 proportions); the demo's fixed rectangle lies on it. */
    private static final float PAGE_WIDTH = 5600f;
    private static final float PAGE_HEIGHT = 7920f;

    /**
     * These are static, so the last controller constructed sets the scale that getScaleX and
     * getScalaY report to every caller.
     */
    public static float m_scaleX = 1f;
    public static float m_scaleY = 1f;

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint();
    private boolean isPenDown;
    private boolean isFirstPoint;
    private String mPageAddress;

    public StreamingController(int width, int height) {
        // A canvas 1120 pixels wide gives 1120 / 5600 = 0.2, so pen x 2800 lands at pixel 560.
        m_scaleX = width / PAGE_WIDTH;
        m_scaleY = height / PAGE_HEIGHT;
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3f);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public static float getScaleX() {
        return m_scaleX;
    }

    public static float getScalaY() {
        return m_scaleY;
    }

    /** The current stroke, in canvas pixels. */
    public Path getPath() {
        return mPath;
    }

    public Paint getPaint() {
        return mPaint;
    }

    /** Starts a new stroke. */
    public void penDown() {
        // Resetting drops the previous stroke, so that stroke must already be drawn onto the
        // bitmap before the next pen down.
        mPath.reset();
        isPenDown = true;
        isFirstPoint = true;
    }

    /** Extends the stroke to the point; a point on another page starts a new segment. */
    public void addCoordinate(int x, int y, int force, String pageAddress) {
        if (!isPenDown) {
            return;
        }
        float px = x * m_scaleX;
        float py = y * m_scaleY;
        // pageAddress must not be null; moving instead of drawing at a page change keeps a line
        // from joining points on two pages.
        if (isFirstPoint || !pageAddress.equals(mPageAddress)) {
            mPath.moveTo(px, py);
            isFirstPoint = false;
        } else {
            mPath.lineTo(px, py);
        }
        mPageAddress = pageAddress;
    }

    public void penUp() {
        isPenDown = false;
    }
}
