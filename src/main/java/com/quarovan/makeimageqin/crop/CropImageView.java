/*
 * Keeps a RotatedBitmap, a display matrix that maps it into the view, and a list of CropHighlight
 * frames that share that matrix. Fitting computes a centred, uniform scale and gives the same
 * matrix to every frame, so the frames stay aligned with the picture. onDraw paints the picture
 * first and then the frames. A touch goes to the first focused frame that getHit reports as
 * grabbed, and that frame receives each move's delta until the finger lifts.
 */
package com.quarovan.makeimageqin.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows a picture fitted in the view with its crop frames; a drag moves or resizes the focused
 * frame.
 */
public class CropImageView extends ImageView {

    // The activity showing this view; touches are ignored once it is finishing.
    public Activity host;
    /**
     * setHighlight replaces the list with a single frame, and CropHelper reads entry 0.
     */
    public ArrayList<CropHighlight> highlights = new ArrayList<CropHighlight>();

    private RotatedBitmap bitmapDisplayed = new RotatedBitmap(null, 0);
    // The picture (as displayed, rotation applied) to view matrix.
    private final Matrix displayMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * The frame being dragged between ACTION_DOWN and ACTION_UP or ACTION_CANCEL, null otherwise;
     * motionEdge holds what getHit returned for it.
     */
    private CropHighlight motionHighlight;
    private int motionEdge;
    /**
     * Previous touch point, so each move passes on only the step since the last event.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the picture; with fit it is fitted in the view, else the current matrix stays.
     */
    public void show(RotatedBitmap bitmap, boolean fit) {
        bitmapDisplayed = bitmap;
        if (fit) {
            fit();
        } else {
            invalidate();
        }
    }

    // The matrix that fits the picture in the view, centred; identity while the view has no size.
    private Matrix fitMatrix() {
        Matrix m = new Matrix();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        int bw = bitmapDisplayed.getDisplayWidth();
        int bh = bitmapDisplayed.getDisplayHeight();
        if (w > 0 && h > 0 && bw > 0 && bh > 0) {
            // The tighter side limits the scale: a 1000x500 picture in a 400x400 area gets 0.4,
            // ends up 400x200 and is shifted 100 down.
            float scale = Math.min(w / bw, h / bh);
            m.postScale(scale, scale);
            m.postTranslate(getPaddingLeft() + (w - bw * scale) / 2, getPaddingTop() + (h - bh * scale) / 2);
        }
        return m;
    }

    /**
     * The zoom over the fitted size: 1 while the picture is fitted.
     */
    public float getScale() {
        float[] fitted = new float[9];
        float[] current = new float[9];
        fitMatrix().getValues(fitted);
        displayMatrix.getValues(current);
        // Only the x scales are compared; while the view has no size the fitted matrix is
        // identity, so this returns the raw x scale.
        return current[Matrix.MSCALE_X] / fitted[Matrix.MSCALE_X];
    }

    /**
     * Fits the picture in the view and moves the frames with it.
     */
    public void fit() {
        displayMatrix.set(fitMatrix());
        for (CropHighlight highlight : highlights) {
            // Every frame gets the new matrix, or it would be drawn and dragged with the old fit.
            highlight.setMatrix(displayMatrix);
        }
        invalidate();
    }

    public Matrix getUnrotatedMatrix() {
        // A copy, so the caller cannot change the view's matrix through it.
        return new Matrix(displayMatrix);
    }

    // The one frame shown from now on.
    public void setHighlight(CropHighlight highlight) {
        highlights.clear();
        highlights.add(highlight);
        invalidate();
    }

    // Drops the picture and the frames, so a picture about to be recycled is no longer drawn.
    public void reset() {
        bitmapDisplayed = new RotatedBitmap(null, 0);
        highlights.clear();
        motionHighlight = null;
        invalidate();
    }

    /**
     * Shows the picture with a free frame over all of it.
     */
    public void setCropBitmap(Bitmap bitmap, boolean fit) {
        show(new RotatedBitmap(bitmap, 0), fit);
        // Read after show has set bitmapDisplayed, so the bounds are the new picture's.
        Rect bounds = new Rect(0, 0, bitmapDisplayed.getDisplayWidth(), bitmapDisplayed.getDisplayHeight());
        CropHighlight highlight = new CropHighlight(this);
        highlight.setup(getUnrotatedMatrix(), bounds, new RectF(bounds), false);
        highlight.setFocused(true);
        setHighlight(highlight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits on every size change, which also drops any zoom the matrix had.
        fit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = bitmapDisplayed.getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            // The rotation matrix comes first and the display matrix is appended, so the rotation
            // happens in picture space before fitting.
            Matrix m = bitmapDisplayed.getMatrix();
            m.postConcat(displayMatrix);
            canvas.drawBitmap(bitmap, m, bitmapPaint);
        }
        for (CropHighlight highlight : highlights) {
            highlight.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are refused once the host is finishing; a null host never blocks them.
        if (host != null && host.isFinishing()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (CropHighlight highlight : highlights) {
                    int edge = highlight.getHit(event.getX(), event.getY());
                    // Only a focused frame can be grabbed; the first match wins and ends the
                    // search.
                    if (highlight.hasFocus() && edge != CropHighlight.GROW_NONE) {
                        motionHighlight = highlight;
                        motionEdge = edge;
                        lastX = event.getX();
                        lastY = event.getY();
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (motionHighlight != null) {
                    motionHighlight.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                motionHighlight = null;
                break;
        }
        // Always true, so the view keeps getting the moves and the up of a gesture even when the
        // down grabbed nothing.
        return true;
    }
}
