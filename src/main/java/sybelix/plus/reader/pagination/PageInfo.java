/*
 * Holds one page's display state: a paginator, start and end cursors, cached lines and a numeric
 * state. The state starts at 1; setStartMark sets it to 3 and setEndMark sets it to 4, each only
 * for a non-empty cursor, whose fields are copied into the owned marks. cancelSelection moves
 * state 5 back to 3, and reset restores the initial values.
 */
package sybelix.plus.reader.pagination;

import java.util.ArrayList;
import java.util.List;
import sybelix.plus.reader.layout.TouchNode;
import sybelix.plus.reader.view.PageDecor;

public class PageInfo {

	public int state = 1;

	public BookPaginator paginator;
	/** start 位置. */
	public TextCursor startMark = new TextCursor();

	/** end 位置. */
	public TextCursor endMark = new TextCursor();

	/**
	 * 缓存当前显示的页面 Mark 列表.
	 */
	public List<TextLine> pages = new ArrayList<TextLine>();

	public TouchNode touchNode = new TouchNode();
	public PageDecor readerView = null;
	/** The chapter title drawn above the text when the page begins its chapter, else null. */
	public PageDecor title;
	public int lineOffset = 0;
	public int charOffset = 0;

	public PageInfo() {
	}

	/**
	 * Calls reset first, so marks, lines and offsets from the previous paginator never carry over.
	 */
	public void setPaginator(BookPaginator paginator) {
		reset();
		this.paginator = paginator;
	}

	/**
	 * 设置 start 位置.
	 */
	public void setStartMark(TextCursor mark) {
		if (mark != null && !mark.isEmpty()) {
			state = 3;
			startMark.copyFrom(mark);
		}
	}

	/**
	 * 设置 end 位置.
	 */
	public void setEndMark(TextCursor mark) {
		if (mark != null && !mark.isEmpty()) {
			state = 4;
			endMark.copyFrom(mark);
		}
	}

	public void reset() {
		state = 1;
		paginator = null;
		startMark.clear();
		endMark.clear();
		pages.clear();
		readerView = null;
		lineOffset = 0;
		charOffset = 0;
	}

	/**
	 * Lines are cleared only in state 5; other states keep them.
	 */
	public void cancelSelection() {
		if (state == 5) {
			state = 3;
			pages.clear();
		}
		readerView = null;
		lineOffset = 0;
		charOffset = 0;
	}

	public void setAnimated(boolean selected) {
		touchNode.setSelected(selected);
	}

	public boolean isEnabled() {
		return touchNode.isSelected();
	}

}
