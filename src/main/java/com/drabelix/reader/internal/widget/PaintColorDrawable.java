/*
 * Fills its bounds with a solid color through its own Paint; setColor updates that Paint, so draw
 * uses the constructor's color or the latest one set.
 */
package com.drabelix.reader.internal.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;

public class PaintColorDrawable extends ColorDrawable {
    private Paint paint = new Paint();

    public PaintColorDrawable(int color) {
        paint.setColor(color);
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }
}
