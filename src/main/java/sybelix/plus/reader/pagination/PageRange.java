/*
 * Pairs start and end cursors as a half-open span [start, end); contains is false whenever any
 * cursor is null.
 */
package sybelix.plus.reader.pagination;

public class PageRange {

	public TextCursor start; // Start Position.
	public TextCursor end; // End Position.

	public PageRange(TextCursor s, TextCursor e) {
		start = s;
		end = e;
	}

	public boolean contains(TextCursor mark) {

		return start != null && end != null && mark != null && mark.isAtOrAfter(start) && mark.isBefore(end); // [start, end)
	}
}
