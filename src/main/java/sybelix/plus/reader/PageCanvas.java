/*
 * Wraps one reused Canvas and two text paints that are kept in step. Every style setter changes
 * both paints, so the highlighted text lays out exactly like the body text. decorate must run
 * before drawing, because width and height are read only from the bitmap it receives; until then
 * both are 0. The spaced-text methods draw and measure one char at a time, taking widths from the
 * line when present and from the paint otherwise, so drawing and measuring agree.
 */
package sybelix.plus.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;

import sybelix.plus.reader.pagination.TextLine;

/**
 * The surface a page is drawn on, with the text style used to lay it out. decorate points it at
 * the bitmap of the page about to be drawn; paint is the body text, selectedPaint the text being
 * read aloud.
 */
public class PageCanvas {
	public TextPaint paint;
	public TextPaint selectedPaint;
	public int backgroundColor = Color.WHITE;

	private Context context;
	private Canvas canvas = new Canvas();
	private int width;
	private int height;

	public PageCanvas(Context context) {
		this.context = context;
		paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		selectedPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		selectedPaint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
		// 18 dp is converted to pixels through the display metrics, so the resulting pixel size
		// depends on the screen density.
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	}

	public void decorate(Bitmap bitmap) {
		canvas.setBitmap(bitmap);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** unit is one of TypedValue's COMPLEX_UNIT_* values. */
	public void setTextSize(int unit, float size) {
		float px = TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics());
		paint.setTextSize(px);
		selectedPaint.setTextSize(px);
	}

	public void setBold(boolean bold) {
		paint.setFakeBoldText(bold);
		selectedPaint.setFakeBoldText(bold);
	}

	/** Null gives the default typeface. */
	public void setTypeface(Typeface typeface) {
		paint.setTypeface(typeface);
		selectedPaint.setTypeface(typeface);
	}

	/** The widest line gap the reader offers: one text height. */
	public int getLineSpacing() {
		// Adding 0.5 before the cast rounds to the nearest pixel: a size of 27.4 px gives 27 and
		// 27.6 px gives 28.
		return (int) (paint.getTextSize() + 0.5f);
	}

	public void drawText(String text, int x, int y, TextPaint textPaint) {
		canvas.drawText(text, x, y, textPaint);
	}

	public void drawText(char[] chars, int index, int count, int x, int y, TextPaint textPaint) {
		canvas.drawText(chars, index, count, x, y, textPaint);
	}

	public void drawBitmap(Bitmap bitmap, int x, int y) {
		canvas.drawBitmap(bitmap, x, y, null);
	}

	/**
	 * Draws count chars from line.start + from, each followed by spacing pixels. Offsets are
	 * relative to line.start, as are line.charWidths when the measurer set them.
	 */
	public void drawSpacedText(TextLine line, int from, int count, int x, int y, int spacing, TextPaint textPaint) {
		float left = x;
		for (int i = from; i < from + count; i++) {
			canvas.drawText(line.text.chars, line.start + i, 1, left, y, textPaint);
			// Each step adds the char's width plus spacing, so spacing also follows the last char.
			// measureSpacedText sums the same amounts, so its result is the x where a following
			// run would start.
			left += charWidth(line, i, textPaint) + spacing;
		}
	}

	public float measureSpacedText(TextLine line, int from, int count, int spacing, TextPaint textPaint) {
		float width = 0;
		for (int i = from; i < from + count; i++) {
			width += charWidth(line, i, textPaint) + spacing;
		}
		return width;
	}

	private float charWidth(TextLine line, int i, TextPaint textPaint) {
		// Falls back to measuring when charWidths is missing or shorter than the offset; for
		// example, offset 5 with a 3-entry array is measured by the paint.
		if (line.charWidths != null && i < line.charWidths.length) {
			return line.charWidths[i];
		}
		return textPaint.measureText(line.text.chars, line.start + i, 1);
	}
}
