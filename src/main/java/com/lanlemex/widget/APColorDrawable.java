/*
 * A ColorDrawable that paints its bounds with its own Paint holding the given colour, drawing a
 * plain rectangle.
 */
package com.lanlemex.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;

public class APColorDrawable extends ColorDrawable {


    private Paint paint;

    public APColorDrawable(int color) {
        super();

        paint = new Paint();
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }
}
