package sybelix.plus.reader.pagination;

public class TextSegment {

	public CharBuffer text;
	public int start;
	public int end;
	public int cachedIndex;

	public TextSegment() {
		// -1 means no cached index.
		cachedIndex = -1;
	}

	public TextSegment(CharBuffer t, int s, int e) {
		text = t;
		start = s;
		end = e;
		cachedIndex = -1;
	}

	/**
	 * Checks whether the segment has no text.
	 * 
	 * @return True if the text is missing.
	 */
	public boolean isEmpty() {
		return text == null;
	}

	/**
	 * Copy the specified segment.
	 * 
	 * @param segment
	 *                the segment to copy, may be null.
	 */
	public void copyFrom(TextSegment segment) {

		// Clearing first means a null source leaves an empty segment. cachedIndex is always reset,
		// never copied.
		clear();

		if (segment != null) {
			text = segment.text;
			start = segment.start;
			end = segment.end;
		}
	}

	/**
	 * Resets the segment.
	 */
	public void clear() {
		text = null;
		start = 0; // Start Position.
		end = 0; // End Position.
		cachedIndex = -1;
	}
}
