/*
 * Holds one crop frame in picture pixels, together with the picture-to-view matrix and its
 * inverse, so it can draw itself in view space and turn finger drags back into picture space.
 * CropImageView calls setup once, setMatrix whenever the picture is refitted, and draw on every
 * repaint. On a touch it calls getHit at the down event and then handleMotion with each move's
 * delta. Moves and resizes stay inside imageRect, and a resize that would shrink a side below a
 * grabbable size is dropped whole; every change invalidates the owning view.
 */
package com.quarovan.makeimageqin.crop;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * The crop frame over the picture: the area outside it is dimmed, and a touch on its edges or
 * corners resizes it, a touch inside moves it. Its rect is kept in the picture's pixels.
 */
class CropHighlight {

    /**
     * Bit flags: GROW_ values combine with OR, so a corner is for example GROW_LEFT | GROW_TOP =
     * 5. MOVE is returned alone, never combined with them.
     */
    static final int GROW_NONE = 0;
    static final int GROW_LEFT = 1;
    static final int GROW_RIGHT = 2;
    static final int GROW_TOP = 4;
    static final int GROW_BOTTOM = 8;
    static final int MOVE = 16;

    private final View view;
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private RectF imageRect;
    private RectF cropRect;
    private boolean maintainAspect;
    /**
     * Width over height of the frame at setup, or 0 when the ratio is not kept; growBy divides by
     * it only while maintainAspect is true.
     */
    private float aspect;
    private boolean focused;
    /**
     * Touch tolerance of 20 dp in view space; it also sets the handle radius and the smallest
     * frame growBy allows.
     */
    private final float touchSlop;
    private final Paint outsidePaint = new Paint();
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropHighlight(View view) {
        this.view = view;
        touchSlop = 20 * view.getResources().getDisplayMetrics().density;
        outsidePaint.setColor(0x99000000);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * view.getResources().getDisplayMetrics().density);
        handlePaint.setColor(0xFFFFFFFF);
    }

    /**
     * @param m the picture-to-view matrix
     * @param imageRect the picture's bounds, the frame never leaves them
     * @param cropRect the frame, in the picture's pixels
     * @param maintainAspect whether a resize keeps the frame's width to height ratio
     */
    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspect) {
        setMatrix(m);
        this.imageRect = new RectF(imageRect);
        this.cropRect = new RectF(cropRect);
        // A frame with a zero side has no ratio to keep.
        this.maintainAspect = maintainAspect && cropRect.width() > 0 && cropRect.height() > 0;
        aspect = this.maintainAspect ? cropRect.width() / cropRect.height() : 0;
    }

    void setMatrix(Matrix m) {
        matrix.set(m);
        // inverse must be refreshed together with matrix, or later drags would be mapped with the
        // old zoom.
        matrix.invert(inverse);
        view.invalidate();
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        view.invalidate();
    }

    boolean hasFocus() {
        return focused;
    }

    /**
     * The frame in the picture's pixels, times scale (the sample size the picture was decoded
     * with).
     */
    public Rect getCropRect(int scale) {
        return new Rect((int) (cropRect.left * scale), (int) (cropRect.top * scale),
                (int) (cropRect.right * scale), (int) (cropRect.bottom * scale));
    }

    // The frame in view coordinates.
    Rect computeLayout() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    void draw(Canvas canvas) {
        Rect r = computeLayout();
        int w = view.getWidth();
        int h = view.getHeight();
        // Full-width strips above and below, then left and right strips only between the frame's
        // top and bottom, so no area is darkened twice.
        canvas.drawRect(0, 0, w, r.top, outsidePaint);
        canvas.drawRect(0, r.bottom, w, h, outsidePaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, outsidePaint);
        canvas.drawRect(r.right, r.top, w, r.bottom, outsidePaint);
        outlinePaint.setColor(focused ? 0xFFFF6F00 : 0xFFFFFFFF);
        canvas.drawRect(r, outlinePaint);
        if (focused) {
            float radius = touchSlop / 3;
            canvas.drawCircle(r.left, r.top, radius, handlePaint);
            canvas.drawCircle(r.right, r.top, radius, handlePaint);
            canvas.drawCircle(r.left, r.bottom, radius, handlePaint);
            canvas.drawCircle(r.right, r.bottom, radius, handlePaint);
        }
    }

    /**
     * What a touch at x, y (view coordinates) grabs: edges (GROW_ flags, two for a corner), MOVE
     * inside the frame, or GROW_NONE.
     */
    int getHit(float x, float y) {
        Rect r = computeLayout();
        // An edge counts only if the touch lies within touchSlop of the frame's span along that
        // edge, so a touch far beyond a corner grabs nothing.
        boolean vertical = y >= r.top - touchSlop && y < r.bottom + touchSlop;
        boolean horizontal = x >= r.left - touchSlop && x < r.right + touchSlop;
        int hit = GROW_NONE;
        if (vertical && Math.abs(x - r.left) < touchSlop) hit |= GROW_LEFT;
        else if (vertical && Math.abs(x - r.right) < touchSlop) hit |= GROW_RIGHT;
        if (horizontal && Math.abs(y - r.top) < touchSlop) hit |= GROW_TOP;
        else if (horizontal && Math.abs(y - r.bottom) < touchSlop) hit |= GROW_BOTTOM;
        // For example, with slop 20 and frame (100,100)-(300,300), a touch at (110,200) gives
        // GROW_LEFT, while (200,200) grabs no edge and gives MOVE.
        if (hit == GROW_NONE && r.contains((int) x, (int) y)) hit = MOVE;
        return hit;
    }

    /**
     * Applies a drag of dx, dy (view coordinates) to what getHit grabbed.
     */
    void handleMotion(int edge, float dx, float dy) {
        float[] delta = {dx, dy};
        // mapVectors ignores translation, so only the zoom is undone: a 30-pixel drag at 2x zoom
        // moves the frame 15 picture pixels.
        inverse.mapVectors(delta);
        if (edge == MOVE) {
            moveBy(delta[0], delta[1]);
        } else if (edge != GROW_NONE) {
            growBy(edge, delta[0], delta[1]);
        }
        view.invalidate();
    }

    private void moveBy(float dx, float dy) {
        cropRect.offset(dx, dy);
        // Pushed back inside the picture.
        cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
        cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));
    }

    // The grabbed edges follow the finger, the opposite ones stay; an edge not grabbed stays put,
    // or, when the ratio is kept, the frame grows evenly about its centre that way.
    private void growBy(int edge, float dx, float dy) {
        boolean left = (edge & GROW_LEFT) != 0, right = (edge & GROW_RIGHT) != 0;
        boolean top = (edge & GROW_TOP) != 0, bottom = (edge & GROW_BOTTOM) != 0;
        // A grabbed left or top edge enlarges the frame when dragged by a negative delta, a right
        // or bottom edge when dragged by a positive one.
        float w = cropRect.width() + (left ? -dx : right ? dx : 0);
        float h = cropRect.height() + (top ? -dy : bottom ? dy : 0);
        // Largest width the picture allows: from the fixed right edge to the picture's left when
        // growing left, from the fixed left edge to the picture's right when growing right, or
        // else twice the room on the nearer side of the centre, so an even growth still fits.
        float maxW = left ? cropRect.right - imageRect.left : right ? imageRect.right - cropRect.left
                : 2 * Math.min(cropRect.centerX() - imageRect.left, imageRect.right - cropRect.centerX());
        float maxH = top ? cropRect.bottom - imageRect.top : bottom ? imageRect.bottom - cropRect.top
                : 2 * Math.min(cropRect.centerY() - imageRect.top, imageRect.bottom - cropRect.centerY());
        if (maintainAspect) {
            // The side dragged further leads, the other follows the ratio.
            if ((left || right) && (!(top || bottom) || Math.abs(w - cropRect.width()) >= Math.abs(h - cropRect.height()) * aspect)) {
                h = w / aspect;
            } else {
                w = h * aspect;
            }
            float cap = Math.min(maxW, maxH * aspect);
            if (w > cap) {
                w = cap;
                h = w / aspect;
            }
        } else {
            w = Math.min(w, maxW);
            h = Math.min(h, maxH);
        }
        // It may not shrink below a grabbable size (nor the picture's own size).
        float[] min = {2 * touchSlop, 2 * touchSlop};
        inverse.mapVectors(min);
        // A step is refused only if it lands below the minimum and also shrinks that side further,
        // so a frame already under the minimum can still grow.
        if ((w < Math.min(min[0], imageRect.width()) && w < cropRect.width())
                || (h < Math.min(min[1], imageRect.height()) && h < cropRect.height())) {
            return;
        }
        // Rebuilt from the anchored edge: a grabbed left keeps the right fixed, a grabbed right
        // keeps the left fixed, and neither keeps the centre.
        float x = left ? cropRect.right - w : right ? cropRect.left : cropRect.centerX() - w / 2;
        float y = top ? cropRect.bottom - h : bottom ? cropRect.top : cropRect.centerY() - h / 2;
        cropRect.set(x, y, x + w, y + h);
    }
}
