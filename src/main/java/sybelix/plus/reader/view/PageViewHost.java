/*
 * Receives the shared PageEvent through setPageContext, which PageEvent.setReaderView calls.
 */
package sybelix.plus.reader.view;

import sybelix.plus.reader.PageEvent;

/**
 * The view that shows the pages of a PageEvent.
 */
public interface PageViewHost {
	void setPageContext(PageEvent pageContext);

	/** Drops the drawn pages so they are drawn again. */
	void resetPages();
}
