/*
 * Describes a decoration by its height, how it draws on a page, and its text, so layout can
 * reserve space for it and its text can be read.
 */
package sybelix.plus.reader.view;

import android.text.TextPaint;

import sybelix.plus.reader.PageCanvas;
import sybelix.plus.reader.pagination.PageInfo;

/**
 * Something drawn on a page besides its text, such as a header, a footer or a chapter title.
 * Its height is taken from the page's text area.
 */
public interface PageDecor {
	/** Paint for measuring decoration text that has no paint of its own. */
	TextPaint measurePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

	int getHeight();

	void draw(PageCanvas canvas, PageInfo page);

	/** The text the decoration shows, or null when it shows none worth reading aloud. */
	String getText();
}
