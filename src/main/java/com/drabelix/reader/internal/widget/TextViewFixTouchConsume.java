/*
 * TextView that, with SpanLinkMovementMethod installed, reports a touch as handled only when it
 * lands on a ClickableSpan, so touches elsewhere reach the parent view. The movement method sets
 * the view's consumed flag during the super call in onTouchEvent, which then returns that flag
 * instead of the base result.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 解决textview点击事件设置span点击事件MovementMethod问题
 *
 */
public class TextViewFixTouchConsume extends AppCompatTextView {

    boolean consumed; // 事件是否被span消耗
    boolean fixTouchEnabled = true; // 是否启用修复

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        consumed = false; // reset status
        boolean handled = super.onTouchEvent(event);
        // With the fix on, an off-link touch returns false even though the base class handled it.
        return fixTouchEnabled ? consumed : handled;
    }

    /**
     * Parses the HTML into spans, so links it contains become ClickableSpans that the movement
     * method can hit.
     */
    public void setTextViewHTML(String html) {
        Spanned sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        setText(strBuilder);
    }

    /**
     * Long presses are never handled here, and the view never reports having focus.
     */
    @Override
    public boolean performLongClick() {
        return false;
    }

    @Override
    public boolean hasFocus() {
        return false;
    }

    public static class SpanLinkMovementMethod extends LinkMovementMethod {
        static SpanLinkMovementMethod sInstance;

        /**
         * One lazily created instance is shared by every view that uses it.
         */
        public static SpanLinkMovementMethod getInstance() {
            if (sInstance == null)
                sInstance = new SpanLinkMovementMethod();
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            boolean notHandled = false;
            int action = event.getAction();
            boolean handled;
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // Turns the touch point into a text offset: remove padding, add scroll, then find
                // the line and the character under it.
                int x = (int) event.getX();
                int y = (int) event.getY();
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, (float) x);
                ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
                boolean spanHandled;
                // On a span, DOWN selects its text and UP fires the first span's onClick; both
                // mark the view consumed and return true.
                if (links.length != 0) {
                    spanHandled = true;
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                    }

                    if (widget instanceof TextViewFixTouchConsume) {
                        ((TextViewFixTouchConsume) widget).consumed = true;
                    }
                } else {
                    // Off a span the selection is cleared and Touch still scrolls, but false is
                    // returned so the event is not claimed.
                    Selection.removeSelection(buffer);
                    Touch.onTouchEvent(widget, buffer, event);
                    spanHandled = notHandled;
                }
                handled = spanHandled;
            } else {
                // Moves and other actions go to Touch, whose result is returned.
                handled = Touch.onTouchEvent(widget, buffer, event);
            }
            return handled;
        }
    }
}
