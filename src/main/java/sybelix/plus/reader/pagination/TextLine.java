/*
 * A plain holder of one line's layout, with public fields and no logic.
 */
package sybelix.plus.reader.pagination;

/**
 * One laid-out line: chars [start, end) of text, its height with spacing, and the char widths when
 * letter spacing is on.
 */
public class TextLine {
	public CharBuffer text;
	public int start;
	public int end;
	public int height;
	public float[] charWidths;
}
