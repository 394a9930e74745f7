/*
 * Watches the draw calls made through a canvas-like interface of a given width and height, and
 * reports whether the only output was one rectangle covering that whole area. Each clip,
 * transform, Z toggle and each draw other than that rectangle sets a sticky flag instead. save and
 * restore are ignored. Callers issue the drawing first and then read isSolidFill; nothing resets
 * the state, so each instance serves one recording.
 */
package com.brimelio.android.replay;

import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.graphics.Canvas;
import androidx.compose.ui.graphics.ImageBitmap;
import androidx.compose.ui.graphics.Paint;
import androidx.compose.ui.graphics.Path;
import androidx.compose.ui.graphics.Vertices;

import java.util.List;

import unnamed.yr3;

final class SolidFillRecorder implements Canvas {
    private final float width;
    private final float height;
    /**
     * Set by the first drawRect that reaches every edge of the area with a plain paint; it is
     * never cleared.
     */
    private boolean filled;
    /**
     * Sticky: once any call other than the covering rectangle happens, isSolidFill stays false.
     */
    private boolean otherDrawing;

    public SolidFillRecorder(float width, float height) {
        this.width = width;
        this.height = height;
    }

    private final boolean isPlainFill(Paint paint) {
        yr3 solidPaint = (yr3) paint;
        throw null;
    }

    private final void other() {
        this.otherDrawing = true;
    }

    @Override
    public void clipPath_mtrdD_E(Path path, int clipOp) {
        // getClass() on a null argument throws NullPointerException before anything is recorded;
        // the same pattern recurs in the other overrides.
        path.getClass();
        other();
    }

    @Override
    public void clipRect_N_I0leg(float left, float top, float right, float bottom, int clipOp) {
        other();
    }

    public void clipRect_mtrdD_E(Rect rect, int clipOp) {
        throw null;
    }

    @Override
    public void concat_58bKbWc(float[] matrix) {
        matrix.getClass();
        other();
    }

    @Override
    public void disableZ() {
        other();
    }

    @Override
    public void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        paint.getClass();
        other();
    }

    public void drawArc(Rect rect, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        throw null;
    }

    @Override
    public void drawArcRad(Rect ovalRect, float startAngleRad, float sweepAngleRad, boolean useCenter, Paint wPaint) {
        // 57.29578 is degrees per radian, so a sweep of 1.5708 rad becomes about 90 degrees.
        drawArc(ovalRect, startAngleRad * 57.29578f, sweepAngleRad * 57.29578f, useCenter, wPaint);
    }

    @Override
    public void drawCircle_9KIMszo(long center, float radius, Paint paint) {
        paint.getClass();
        other();
    }

    @Override
    public void drawImage_d_4ec7I(ImageBitmap image, long topLeftOffset, Paint paint) {
        image.getClass();
        paint.getClass();
        other();
    }

    @Override
    public void drawImageRect_HPBpro0(ImageBitmap image, long srcOffset, long srcSize, long dstOffset, long dstSize, Paint paint) {
        image.getClass();
        paint.getClass();
        other();
    }

    @Override
    public void drawLine_Wko1d7g(long p1, long p2, Paint paint) {
        paint.getClass();
        other();
    }

    @Override
    public void drawOval(float left, float top, float right, float bottom, Paint paint) {
        paint.getClass();
        other();
    }

    public void drawOval(Rect rect, Paint paint) {
        throw null;
    }

    @Override
    public void drawPath(Path path, Paint paint) {
        path.getClass();
        paint.getClass();
        other();
    }

    @Override
    public void drawPoints_O7TthRY(int pointMode, List<Offset> points, Paint paint) {
        points.getClass();
        paint.getClass();
        other();
    }

    @Override
    public void drawRawPoints_O7TthRY(int pointMode, float[] points, Paint paint) {
        points.getClass();
        paint.getClass();
        other();
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        paint.getClass();
        // With width 100 and height 50, drawRect(0, 0, 100, 50) sets filled, but (0, 0, 99, 50)
        // falls to otherDrawing. A second covering rectangle also counts as other drawing, because
        // filled is already true.
        if (!this.filled && left <= 0.0f && top <= 0.0f && right >= this.width && bottom >= this.height && isPlainFill(paint)) {
            this.filled = true;
        } else {
            this.otherDrawing = true;
        }
    }

    public void drawRect(Rect rect, Paint paint) {
        throw null;
    }

    @Override
    public void drawRoundRect(float left, float top, float right, float bottom, float radiusX, float radiusY, Paint paint) {
        paint.getClass();
        other();
    }

    public void drawVertices_TPEHhCM(Vertices vertices, int blendMode, Paint paint) {
        throw null;
    }

    @Override
    public void enableZ() {
        other();
    }

    public final float getHeight() {
        return this.height;
    }

    public final float getWidth() {
        return this.width;
    }

    /**
     * Returns false when nothing was drawn, because filled must have been set. It also returns
     * false when anything besides the covering rectangle was drawn.
     */
    public final boolean isSolidFill() {
        return this.filled && !this.otherDrawing;
    }

    /**
     * Does nothing, so save and restore pairs do not affect the result.
     */
    @Override
    public void restore() {
    }

    @Override
    public void rotate(float degrees) {
        other();
    }

    @Override
    public void save() {
    }

    public void saveLayer(Rect bounds, Paint paint) {
        throw null;
    }

    /**
     * Transforms count as other drawing, so a solid fill is only reported for drawing done without
     * scale, skew or translation.
     */
    public void scale(float sx, float sy) {
        other();
    }

    public void skew(float sx, float sy) {
        other();
    }

    public void skewRad(float sx, float sy) {
        // Converts radians to degrees with the same factor as drawArcRad before delegating.
        skew(sx * 57.29578f, sy * 57.29578f);
    }

    public void translate(float dx, float dy) {
        other();
    }
}
