/*
 * Encodes the book's text to UTF-8 bytes once and serves every read from that array. A null text
 * gives an empty array, so endOffset is 0.
 */
package sybelix.plus.reader.pagination;

import java.nio.charset.Charset;

import sybelix.plus.reader.book.Book;

/**
 * Pages the text a book holds in memory, such as a chapter from the chapter archive, as UTF-8.
 */
public class ArchiveBookPaginator extends BookPaginator {
	private final byte[] bytes;

	public ArchiveBookPaginator(Book book) {
		super(book);
		String text = book.getText();
		bytes = text == null ? new byte[0] : text.getBytes(Charset.forName("UTF-8"));
		endOffset = bytes.length;
	}

	@Override
	public PageFinder createFinder() {
		return new Utf8PageFinder();
	}

	@Override
	public boolean isSameSource(BookPaginator paginator) {
		// Compares the arrays by identity. Each constructor encodes its own array, so only this
		// very paginator counts as the same source, even against another one built from the same
		// book.
		return paginator instanceof ArchiveBookPaginator && ((ArchiveBookPaginator) paginator).bytes == bytes;
	}

	@Override
	protected int scanBoundary(int index, boolean forward) {
		int num = Math.min(buffer.length, forward ? endOffset - index : index - startOffset);
		if (num <= 0) {
			return 0;
		}
		System.arraycopy(bytes, forward ? index : index - num, buffer, 0, num);
		return num;
	}

	@Override
	protected byte[] readBytes(int index, int count) {
		byte[] read = new byte[count];
		System.arraycopy(bytes, index, read, 0, count);
		return read;
	}
}
