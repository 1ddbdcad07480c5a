/*
 * Draws its image clipped to a circle whose diameter is the view's shorter side, anchored at the
 * top-left corner. The setImage overrides keep sourceBitmap in step with the current drawable, and
 * it is null when the drawable is not a BitmapDrawable. setBackgroundColor only stores a fill
 * color for the circle. onDraw renders into an offscreen ARGB bitmap sized to the view, reused
 * between frames and recycled on detach, then copies it onto the canvas in place of ImageView's
 * own drawing.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with CirclePath.
 */
public class CircleImageView extends ImageView {

    /**
     * Offscreen buffer reused across draws; it is recreated when the size changes and freed in
     * onDetachedFromWindow.
     */
    private Bitmap cacheBitmap;
    private Paint paint;
    /**
     * Bitmap drawn inside the circle; when it is null only the circle fill shows.
     */
    private Bitmap sourceBitmap;
    private boolean hasBackgroundColor;
    private int backgroundColor;
    private Rect srcRect;
    private Rect dstRect;

    public CircleImageView(Context context) {
        super(context);
        init(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        srcRect = new Rect();
        dstRect = new Rect();
        hasBackgroundColor = false;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        sourceBitmap = bm;
        super.setImageBitmap(bm);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Does not call super, so the view background stays unchanged and the color only fills the
        // circle in drawCircleMask.
        hasBackgroundColor = true;
        backgroundColor = color;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        sourceBitmap = null;
        if (drawable instanceof BitmapDrawable) {
            sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        // super runs first, so getDrawable already returns the new drawable when
        // updateSourceBitmap reads it.
        super.setImageResource(resId);
        updateSourceBitmap();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateSourceBitmap();
    }

    private void updateSourceBitmap() {
        Drawable drawable = getDrawable();
        sourceBitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Reached only from onDraw. Bitmap.createBitmap needs a width and height above zero, and the
     * old buffer is recycled before it is replaced.
     */
    private Bitmap getResultBitmap() {
        int width = getWidth();
        int height = getHeight();
        if (cacheBitmap == null) {
            cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else if (width != cacheBitmap.getWidth() || height != cacheBitmap.getHeight()) {
            cacheBitmap.recycle();
            cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return cacheBitmap;
    }

    /**
     * Builds the image in four passes. CLEAR wipes the buffer, SRC paints a black disc, and SRC_IN
     * repaints the disc in the background color if one was set. A final SRC_IN pass draws
     * sourceBitmap so that only pixels inside the disc survive. For a 100x60 view l is 60, so the
     * disc has center (30, 30) and radius 30, and the image is scaled into the 60x60 square at the
     * left.
     */
    private void drawCircleMask(Bitmap bitmap) {
        int l = Math.min(getWidth(), getHeight());
        Canvas canvas = new Canvas(bitmap);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(l / 2, l / 2, l / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        if (hasBackgroundColor) {
            paint.setColor(backgroundColor);
        }
        canvas.drawCircle(l / 2, l / 2, l / 2, paint);
        if (sourceBitmap != null) {
            // The whole source is stretched into the l by l square, so a non-square image is
            // distorted rather than cropped.
            srcRect.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            dstRect.set(0, 0, l, l);
            paint.setAntiAlias(true);
            canvas.drawBitmap(sourceBitmap, srcRect, dstRect, paint);
        }
    }

    /**
     * super.onDraw is not called, so the circle buffer replaces ImageView's own scaleType drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getResultBitmap();
        drawCircleMask(bitmap);
        // Clears the SRC_IN mode left by drawCircleMask so the buffer composites normally onto the
        // view.
        paint.setXfermode(null);
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }
    }
}
