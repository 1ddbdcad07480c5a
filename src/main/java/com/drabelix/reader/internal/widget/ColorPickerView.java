/*
 * Keeps the chosen colour as an HSV triple. A touch writes hue and value from the finger's
 * position and resets saturation to 1. onDraw paints a hue-by-value grid in square cells and a
 * white ring at the chosen point. The listener gets the new colour on every touch event, including
 * moves; setColor does not notify it.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by touch: hue from left to right, brightness from top (full) to bottom (dark).
 * The chosen colour is marked with a ring.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at hue 0 with full saturation and value, which is red.
     */
    private final float[] hsv = new float[]{0f, 1f, 1f};
    private OnColorChangedListener listener;

    public ColorPickerView(Context context) {
        super(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        // The colour's own saturation is kept until the next touch sets it back to 1, and the ring
        // moves to the colour's hue and value.
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height defaults to a third of the width, so 900 px wide gives 300 px, unless the
        // parent's spec fixes the height.
        setMeasuredDimension(width, resolveSize(width / 3, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Cells are about 1/60 of the width: a 600 px view gets 10 px cells, which gives 60 hue
        // columns. The max keeps step at 1 or more, so the loops always advance.
        int step = Math.max(1, w / 60);
        float[] cell = new float[]{0f, 1f, 1f};
        for (int x = 0; x < w; x += step) {
            for (int y = 0; y < h; y += step) {
                cell[0] = 360f * x / w;
                cell[2] = 1f - (float) y / h;
                paint.setColor(Color.HSVToColor(cell));
                canvas.drawRect(x, y, x + step, y + step, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // The ring's position inverts the touch mapping, so it sits where the finger was; its
        // radius is two cells.
        canvas.drawCircle(hsv[0] / 360f * w, (1f - hsv[2]) * h, step * 2, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // x is clamped below the width, so hue stays under 360 at the right edge; y may reach the
        // height, which gives value 0.
        float x = Math.max(0, Math.min(event.getX(), getWidth() - 1));
        float y = Math.max(0, Math.min(event.getY(), getHeight()));
        // Math.max(1, ...) avoids dividing by zero before the view has been laid out.
        hsv[0] = 360f * x / Math.max(1, getWidth());
        hsv[1] = 1f;
        hsv[2] = 1f - y / Math.max(1, getHeight());
        invalidate();
        if (listener != null) {
            listener.onColorChanged(Color.HSVToColor(hsv));
        }
        // Consuming every event keeps the move and up events coming after a down.
        return true;
    }
}
