/*
 * Declares loading, resolving and releasing operations for a Book against a PageModel.
 */
package sybelix.plus.reader.book;

import sybelix.plus.reader.view.PageModel;

public interface BookLoader {
	boolean handle(PageModel model, Book book, boolean force);

	Book resolve(PageModel model, Book book, boolean isNeedDownloadContent);

	public void release();
}
