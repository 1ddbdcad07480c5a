/*
 * Holds one paragraph's chars together with the byte range they were decoded from, which ties the
 * text to its place in the book.
 */
package sybelix.plus.reader.pagination;

/**
 * The decoded text of one paragraph with its byte span [start, end) in the book. chars may be
 * null for a paragraph that holds only a line break.
 */
public class CharBuffer {
	public char[] chars;
	public int start;
	public int end;

	public CharBuffer(char[] chars, int start, int end) {
		this.chars = chars;
		this.start = start;
		this.end = end;
	}

	public int length() {
		// A null chars array counts as length 0, so a paragraph holding only a line break compares
		// and measures as empty.
		return chars == null ? 0 : chars.length;
	}

	/**
	 * A paragraph is decoded anew on each lookup, so two buffers hold the same text when they
	 * cover the same byte span with the same length.
	 */
	public boolean isSameText(CharBuffer other) {
		return other != null && (other == this || start == other.start && end == other.end && length() == other.length());
	}
}
