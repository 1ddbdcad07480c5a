/*
 * Lazily builds one paginator per book, picking its type from book.from, and caches it for later
 * calls.
 */
package sybelix.plus.reader.pagination;

import sybelix.plus.reader.book.Book;

public class PaginatorProvider {
	private BookPaginator paginator;
	private Book book;

	public PaginatorProvider(Book book) {
		this.book = book;
	}

	public BookPaginator getPaginator() {
		if (paginator == null) {
			if (Book.FROM_FILE == book.from) {
				paginator = new FileBookPaginator(book);
			} else if (Book.FROM_TEXT == book.from) {
				paginator = new ArchiveBookPaginator(book);
			} else {
				paginator = new BookPaginator(book);
			}
			// Both byte indexes must be set, not -1, before the range is narrowed.
			if (book.startByteIndex != -1 && book.endByteIndex != -1) {
				paginator.setRange(book.startByteIndex, book.endByteIndex);
			}
		}
		return paginator;
	}
}
