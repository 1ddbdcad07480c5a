/*
 * Reads byte ranges of a text file on demand through one RandomAccessFile that stays open between
 * reads. The file length fixes endOffset at construction, and the encoding found then picks the
 * PageFinder that decodes the bytes. read and reset are synchronized on the paginator, so a close
 * cannot fall between a seek and its read.
 */
package sybelix.plus.reader.pagination;

import com.lanlemex.util.FileDetector;
import com.lanlemex.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import sybelix.plus.reader.book.Book;

/**
 * Pages a text file in the encoding FileDetector finds (GBK when it finds none). The file is
 * opened on the first read and closed by reset.
 */
public class FileBookPaginator extends BookPaginator {
	private final String path;
	private final String encoding;
	private RandomAccessFile file;

	public FileBookPaginator(Book book) {
		super(book);
		path = book.getFilePath();
		File f = new File(path);
		endOffset = (int) f.length();
		// An empty file skips detection and goes straight to GBK.
		encoding = f.length() > 0 ? FileDetector.detectEncoding(f) : FileDetector.GBK;
	}

	@Override
	public PageFinder createFinder() {
		if (FileDetector.UTF8.equals(encoding)) {
			return new Utf8PageFinder();
		} else if (FileDetector.UTF16.equals(encoding)) {
			return new Utf16LePageFinder();
		} else if (FileDetector.UTF16BE.equals(encoding)) {
			return new Utf16BePageFinder();
		} else if (FileDetector.ASCII.equals(encoding)) {
			return new AsciiPageFinder();
		}
		return new GbkPageFinder();
	}

	@Override
	public boolean isSameSource(BookPaginator paginator) {
		return paginator instanceof FileBookPaginator && path.equals(((FileBookPaginator) paginator).path);
	}

	@Override
	public synchronized void reset() {
		if (file != null) {
			try {
				file.close();
			} catch (IOException e) {
				LogUtil.x(e);
			}
			file = null;
		}
	}

	/**
	 * Forward reads the bytes from index on, backward the bytes that end right before index, both
	 * up to the buffer's size and within the range.
	 */
	@Override
	protected int scanBoundary(int index, boolean forward) {
		int num = Math.min(buffer.length, forward ? endOffset - index : index - startOffset);
		if (num <= 0) {
			return 0;
		}
		// Example: with a 4096-byte buffer, index 10000 and startOffset 0, a backward scan reads
		// bytes 5904 to 9999 and returns 4096. A failed read returns 0, the same as an empty
		// range.
		return read(forward ? index : index - num, buffer, num) ? num : 0;
	}

	@Override
	protected byte[] readBytes(int index, int count) {
		byte[] bytes = new byte[count];
		// A failed read returns null rather than a partly filled array.
		return read(index, bytes, count) ? bytes : null;
	}

	private synchronized boolean read(int index, byte[] into, int count) {
		try {
			if (file == null) {
				// The file is opened lazily, so a paginator that is never read holds no file
				// handle; after reset, the next read opens it again.
				file = new RandomAccessFile(path, "r");
			}
			file.seek(index);
			file.readFully(into, 0, count);
			return true;
		} catch (IOException e) {
			LogUtil.x(e);
			return false;
		}
	}
}
