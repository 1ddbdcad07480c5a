package sybelix.plus.reader.pagination;

import java.util.ArrayList;
import java.util.List;

public class PageLayout {

	public int generation = 1;
	public List<PageRange> entries = new ArrayList<PageRange>();

	public PageLayout() {
	}

	/**
	 * Linear scan where the first containing entry wins. Null entries are skipped, and no match
	 * gives -1.
	 */
	public int indexOf(TextCursor mark) {
		for (int id = 0; id < entries.size(); id++) {
			PageRange info = entries.get(id);
			if (info != null && info.contains(mark))
				return id;
		}

		return -1;
	}

	/**
	 * Adds a page range to the cache.
	 * 
	 * @param range The page range.
	 * @param atFront True to insert at the front, false to append.
	 */
	public void add(PageRange range, boolean atFront) {
		if (atFront)
			entries.add(0, range);
		else
			entries.add(range);
	}

	/**
	 * Resets the generation and removes all entries.
	 */
	public void clear() {
		// The generation returns to its initial value.
		generation = 1;
		entries.clear();
	}
}
