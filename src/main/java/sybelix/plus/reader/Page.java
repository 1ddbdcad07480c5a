/*
 * Holds the shared enums and listener type of the page engine; the class itself cannot be
 * instantiated, because its only constructor is private.
 */
package sybelix.plus.reader;

/**
 * Names shared by the page engine: which of the three page slots is meant, the page-turn
 * animations, the drag direction and the listener of page events.
 */
public final class Page {

	private Page() {
	}

	/**
	 * The three pages the engine keeps. Turning forward makes next the current page, so what was
	 * current becomes previous: getPrevious and getNext give that shift, and null past either end.
	 */
	public enum PageIndex {
		previous, current, next;

		public PageIndex getNext() {
			// Example: previous.getNext() is current, current.getNext() is next, and
			// next.getNext() is null.
			return this == previous ? current : this == current ? next : null;
		}

		public PageIndex getPrevious() {
			return this == next ? current : this == current ? previous : null;
		}
	}

	public enum Animation {
		none, curl, slide, shift, shutter
	}

	public enum Direction {
		horizontal, vertical
	}

	/**
	 * Event codes: 1 tap in the middle zone, 2 page turned, 3 book reloaded, 4 touch down, 5 no
	 * next page, 6 no previous page, 7 current page drawn.
	 */
	public interface PageListener {
		/**
		 * Each call carries the shared PageEvent together with one of the codes listed above.
		 */
		void onPageEvent(PageEvent event, int eventCode);
	}
}
