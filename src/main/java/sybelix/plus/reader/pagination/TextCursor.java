package sybelix.plus.reader.pagination;

/**
 * A position is the page's byte start (text.start) plus a char offset within that page's text.
 */
public class TextCursor {
	public BookPaginator paginator;
	public CharBuffer text;
	public int offset; // Character offset.

	public TextCursor() {
	}

	public TextCursor setPaginator(BookPaginator p) {
		paginator = p;
		return this;
	}

	public TextCursor setText(CharBuffer t) {
		text = t;
		return this;
	}

	/**
	 * Clamps to [0, chars length], so one past the last char is allowed. Missing text gives 0, so
	 * setText must come before setOffset.
	 */
	public TextCursor setOffset(int offset) {
		int len = (text != null && text.chars != null) ? text.chars.length : 0;
		this.offset = Math.min(offset, len);
		this.offset = Math.max(this.offset, 0);
		return this;
	}

	/**
	 * mark must be non-null. The CharBuffer reference is shared, not copied.
	 */
	public TextCursor copyFrom(TextCursor mark) {
		setPaginator(mark.paginator);
		setText(mark.text);
		setOffset(mark.offset);
		return this;
	}

	public void clear() {
		paginator = null;
		text = null;
		offset = 0;
	}

	/**
	 * Check whether the cursor is at the start of the book range.
	 */
	public boolean isAtStart() {
		// && binds tighter than ||, so missing text or paginator counts as at the start whatever
		// the offset. isAtEnd follows the same rule.
		return text == null || paginator == null || paginator.isAtOrBeforeStart(text.start) && offset <= 0;
	}

	/**
	 * Check whether the cursor is at the end of the book range.
	 */
	public boolean isAtEnd() {
		return text == null || paginator == null || paginator.isAtOrAfterEnd(text.end) && offset >= text.length();
	}

	/**
	 * Check if this mark comes before another mark.
	 * 
	 * @param mark
	 *                 The other mark.
	 * 
	 * @return True if this mark comes before the other.
	 */
	public boolean isBefore(TextCursor mark) {
		boolean res;
		// An empty mark on either side makes both isBefore and isAfter false. mark itself must be
		// non-null.
		if (isEmpty() || mark.isEmpty())
			res = false;
		else
			res = text.start < mark.text.start || text.start == mark.text.start && offset < mark.offset;
		return res;
	}

	/**
	 * Check if this mark comes after another mark.
	 * 
	 * @param mark
	 *                 The other mark.
	 * 
	 * @return True if this mark comes after the other.
	 */
	public boolean isAfter(TextCursor mark) {
		boolean res;
		if (isEmpty() || mark.isEmpty())
			res = false;
		else
			res = text.start > mark.text.start || text.start == mark.text.start && offset > mark.offset;
		return res;
	}

	/**
	 * Check if this mark is at or after another mark.
	 * 
	 * @param mark
	 *                 The other mark.
	 * 
	 * @return True if this mark is at or after the other.
	 */
	public boolean isAtOrAfter(TextCursor mark) {
		return isAfter(mark) || isSamePosition(mark);
	}

	/**
	 * Check if this mark is at the same position as another mark.
	 * 
	 * @param mark
	 *                 The other mark.
	 * 
	 * @return True if both marks have the same position.
	 */
	public boolean isSamePosition(TextCursor mark) {
		return !isEmpty() && !mark.isEmpty() && text.start == mark.text.start && offset == mark.offset;
	}

	/**
	 * Check if this mark and another mark are in the same text.
	 * 
	 * @param mark
	 *                 The other mark.
	 * 
	 * @return True if both marks share the same text start.
	 */
	public boolean isSameLine(TextCursor mark) {
		return !isEmpty() && !mark.isEmpty() && text.start == mark.text.start;
	}

	/**
	 * Check that the page mark is empty.
	 * 
	 * @return True if text or paginator is missing.
	 */
	public boolean isEmpty() {
		return text == null || paginator == null;
	}

	public TextCursor previousPage() {
		// The previous page is the one ending at this page's byte start. The next page is searched
		// from its byte end.
		return paginator == null ? null : paginator.pageBefore(text.start);
	}

	public TextCursor nextPage() {
		return paginator == null ? null : paginator.pageAfter(text.end);
	}
}
