/*
 * TextView that replaces its measured height with an estimate: lines counted from the text's
 * single-line width, times the font's line height, plus top and bottom padding. The measured width
 * is kept. The estimate applies only once a Layout exists; before that the height TextView
 * computed stands.
 */
package com.drabelix.reader.internal.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.util.AttributeSet;

public class ShareAppendixTextView extends AppCompatTextView {
    private Context context;

    public ShareAppendixTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public ShareAppendixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Layout layout = getLayout();
        if (layout != null) {
            int width = getMeasuredWidth();

            float textHeight = measureLineHeight(getText().toString(), width);
            // Rounds the text height up and adds the compound top and bottom padding. Empty text
            // gives 0 lines, so the height is padding only.
            int height = (int) Math.ceil(textHeight) + getCompoundPaddingTop()
                    + getCompoundPaddingBottom();

            setMeasuredDimension(width, height);
        }
    }

    /**
     * context must be an Activity, or the cast throws. With text
     * 1000 px wide, maxWidth 500 and padding 25 + 25, 1000 / 450 rounds up to 3 lines. Explicit
     * line breaks and word wrapping are not counted.
     */
    private float measureLineHeight(String text, float maxWidth) {
        float width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        float paddingLeft = this.getCompoundPaddingLeft();
        float paddingRight = this.getCompoundPaddingRight();
        int lineCount = (int) Math.ceil(this.getPaint().measureText(text) / (maxWidth - paddingLeft - paddingRight));
        // Line height is descent minus ascent, and ascent is negative: with ascent -30 and descent
        // 8, each line is 38 px, so 3 lines give 114.
        return lineCount * (this.getPaint().getFontMetrics().descent - this.getPaint().getFontMetrics().ascent);
    }
}
