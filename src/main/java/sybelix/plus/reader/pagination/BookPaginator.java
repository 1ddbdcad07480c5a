package sybelix.plus.reader.pagination;

import sybelix.plus.reader.book.Book;

/**
 * Splits a byte range of the book into pages bounded by line breaks. Page lookups depend on
 * createFinder, scanBoundary and readBytes. Their versions here return null or 0, so every lookup
 * on this class returns null.
 */
public class BookPaginator {

    /**
     * Byte range of the book that is paginated.
     */
    public int startOffset; // start address
    public int endOffset;   // end address
    /**
     * The book object that the paginator is assigned to.
     */
    public Book book; // book object

    /**
     * Cache of page ranges.
     */
    public PageLayout pageCache; // paging info cache
    /**
     * Bytes read by scanBoundary, inspected when searching for line breaks.
     */
    protected byte[] buffer;

    public int lastIndex;

    /**
     * Constructor
     *
     * @param book Book to paginate.
     */
    public BookPaginator(Book book) {
        super();
        this.book = book;
        // Backward and forward scans read buffer[0..num-1], so scanBoundary must not report more
        // bytes than this array holds.
        buffer = new byte[8192];
        lastIndex = -1;
        this.pageCache = new PageLayout();
    }

    /**
     * Narrows the byte range to the given bounds.
     */
    public void setRange(int start, int end) {

        // This can only narrow the range, never widen it: the start can only grow and the end can
        // only shrink. Example: with [10,100], setRange(0,50) gives [10,50].
        startOffset = Math.max(start, startOffset);
        endOffset = Math.min(end, endOffset);
    }

    /**
     * Checks whether the index is at or before the start of the range.
     *
     * @param index Byte index.
     */
    public boolean isAtOrBeforeStart(int index) {
        // Inclusive, so an index equal to startOffset counts as at the start.
        return index <= startOffset;
    }

    /**
     * Checks whether the index is at or after the end of the range.
     *
     * @param index Byte index.
     */
    public boolean isAtOrAfterEnd(int index) {
        // Inclusive, so endOffset itself is outside the half-open range [startOffset, endOffset).
        return index >= endOffset;
    }

    /**
     * Finds the page at the start of the range.
     *
     * @return The page cursor, or null.
     */
    public TextCursor firstPage() {
        return findPage(startOffset, true);
    }

    /**
     * Finds the page at the end of the range.
     *
     * @return The page cursor, or null.
     */
    public TextCursor lastPage() {
        return findPage(endOffset, false);
    }

    /**
     * Finds the page that contains or follows the given index.
     *
     * @param index Byte index.
     *
     * @return The page cursor, or null.
     */
    public TextCursor pageAfter(int index) {
        return findPage(index, true);
    }

    /**
     * Finds the page that ends at the given index.
     *
     * @param index Byte index.
     *
     * @return The page cursor, or null.
     */
    public TextCursor pageBefore(int index) {
        return findPage(index, false);
    }

    /**
     * Creates the finder for the book's encoding.
     *
     * @return The page finder, or null.
     */
    public PageFinder createFinder() {
        return null;
    }

    /**
     * Check if the data source of both paginators is the same.
     */
    public boolean isSameSource(BookPaginator paginator) {
        return false;
    }

    /**
     * Rearrange the paginator settings.
     */
    public void reset() {
        // do nothing.
    }

    /**
     * Clear the page cache information.
     */
    public void clearCache() {
        this.pageCache.clear();
    }

    /**
     * Reads bytes next to the index into the buffer.
     *
     * @param index Byte index.
     * @param forward True to read forward, false to read backward.
     *
     * @return The number of bytes read.
     */
    protected int scanBoundary(int index, boolean forward) {
        return 0;
    }

    /**
     * Read out the specified range of bytes.
     *
     * @param index  Start read index.
     * @param offset Number of bytes for reading.
     */
    protected byte[] readBytes(int index, int offset) {
        return null;
    }

    /**
     * Turns each leading pair of ASCII spaces into one full-width space. Example: four spaces then
     * "abc" give two full-width spaces then "abc". Three spaces give one full-width space then "
     * abc". Null is returned unchanged, and text with no leading pair is returned unchanged.
     */
    protected String indentParagraph(String text) {
        final char fixSpace = '　';

        if (text != null) {

            final char[] chars = text.toCharArray();
            int count = 0;

            // This stops one short of the end, so an unpaired trailing space is not counted.
            for (int i = 0; i < chars.length - 1; i++) {

                if (chars[i] == ' ' && chars[i + 1] == ' ') {

                    i++;
                    count += 2;

                } else {
                    break;
                }
            }

            if (count != 0) {

                StringBuilder builder = new StringBuilder();

                final int indent = count / 2;
                for (int i = 0; i < indent; i++)
                    builder.append(fixSpace);

                final int offset = chars.length - count;
                // All-space text (offset 0) yields only the full-width spaces.
                if (offset > 0) {
                    builder.append(new String(chars, count, chars.length - count));
                }

                text = builder.toString();
            }
        }

        return text;
    }

    /**
     * Finds the next or previous page with the current page finder.
     */
    synchronized protected TextCursor findPage(final int index, boolean forward) {
        // Every finder shares the single buffer field, and each scanBoundary call overwrites it,
        // so searches must not run concurrently. A new finder is created per call.
        TextCursor cursor = null;

        PageFinder finder = this.createFinder();
        if (finder != null) {

            if (forward) {
                cursor = finder.findNextPage(index);
            } else {
                cursor = finder.findPrevPage(index);
            }
        }
        return cursor;
    }

    /**
     * GBK character encoding.
     */
    class GbkPageFinder extends PageFinder {

        @Override
        public byte[] getLfBytes() {
            return new byte[]{0x0a};
        }

        @Override
        public byte[] getCrLfBytes() {
            return new byte[]{0x0d, 0x0a};
        }

        @Override
        public byte[] getBomBytes() {
            // No BOM, so buildPage strips no leading bytes for GBK pages.
            return null;
        }

        @Override
        public TextCursor decode(final byte[] mem, final int start, final int end, final int index) {
            TextCursor cursor = null;
            // Any failure, such as an unsupported charset or a bad index, returns a null cursor
            // instead of throwing.
            try {
                // Any byte with the high bit set starts a two-byte character, so its trail byte is
                // skipped and charStart ends on the first byte of the character holding index. Example:
                // for [0x41, 0xB0, 0xA1, 0x42] and index 2, charStart becomes 1.
                int charStart = 0; // start of the character at index.
                for (int i = 0; i <= index; i++) {

                    if ((mem[i] & 0x80) == 0x80) {
                        charStart = i;
                        i++; // double-byte character
                    } else {
                        charStart = i;
                    }
                }

                // This converts the byte position to a char offset by decoding the bytes before
                // it. In the example above, one byte gives offset 1.
                if (charStart <= 0)
                    charStart = 0;
                else
                    charStart = new String(mem, 0, charStart, "GBK").length();

                String text = new String(mem, "GBK");
                text = indentParagraph(text);

                char[] chars = text.toCharArray();

                if (chars != null) {

                    // start and end are the page's byte start and end in the book. TextCursor
                    // compares positions by that start.
                    CharBuffer buffer = new CharBuffer(chars, start, end);
                    cursor = new TextCursor();

                    // The offset is clamped to the last char. Empty text gives -1, which the next
                    // line raises to 0.
                    int offset = Math.min(charStart, chars.length - 1);
                    offset = Math.max(offset, 0);

                    cursor.setPaginator(BookPaginator.this).setText(buffer).setOffset(offset);
                } else {
                    cursor = null;
                }
            } catch (Exception e) {
                // empty
            }
            return cursor;
        }
    }

    /**
     * UTF-8 character encoding.
     */
    class Utf8PageFinder extends PageFinder {

        @Override
        public byte[] getLfBytes() {
            return new byte[]{0x0a};
        }

        @Override
        public byte[] getCrLfBytes() {
            return new byte[]{0x0d, 0x0a};
        }

        @Override
        public byte[] getBomBytes() {
            return new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
        }

        @Override
        public TextCursor decode(final byte[] mem, final int start, final int end, int index) {
            TextCursor cursor = null;

            try {
                // Example: for "aé" = [0x61, 0xC3, 0xA9] and index 2, the loop stops on the lead
                // byte 0xC3 at 1. Decoding [0x61] then gives char offset 1. A lead byte at index
                // is kept as is.
                if ((mem[index] & 0x80) == 0x80) {
                    int i = index;
                    // Step back to the lead byte of the multi-byte
                    // sequence (top two bits set to 11).
                    for (; i > 0 && ((mem[i] & 0xc0) != 0xc0); i--) {
                    }
                    index = i;
                }

                if (index <= 0)
                    index = 0;
                else
                    index = new String(mem, 0, index, "UTF-8").length();

                String text = new String(mem, "UTF-8");
                text = indentParagraph(text);

                char[] chars = text.toCharArray();

                if (chars != null) {

                    CharBuffer buffer = new CharBuffer(chars, start, end);
                    cursor = new TextCursor();

                    int offset = Math.min(index, chars.length - 1);
                    offset = Math.max(offset, 0);

                    cursor.setPaginator(BookPaginator.this).setText(buffer).setOffset(offset);
                } else {
                    cursor = null;
                }

            } catch (Exception e) {
                // Empty
            }

            return cursor;
        }
    }

    /**
     * UTF-16BE character encoding.
     */
    class Utf16BePageFinder extends PageFinder {

        @Override
        public byte[] getLfBytes() {
            return new byte[]{0x00, 0x0a};
        }

        @Override
        public byte[] getCrLfBytes() {
            return new byte[]{0x00, 0x0d, 0x00, 0x0a};
        }

        @Override
        public byte[] getBomBytes() {
            return new byte[]{(byte) 0xfe, (byte) 0xff};
        }

        @Override
        public TextCursor decode(final byte[] mem, final int start, final int end, final int index) {
            TextCursor cursor = null;

            try {
                // Each UTF-16 code unit is two bytes, so the byte offset halves. Example: byte 7
                // gives char 3. Any BOM was already removed by buildPage.
                final int charStart = index / 2;
                String text = new String(mem, "UTF-16BE");
                text = indentParagraph(text);

                char[] chars = text.toCharArray();

                if (chars != null) {

                    CharBuffer buffer = new CharBuffer(chars, start, end);
                    cursor = new TextCursor();

                    int offset = Math.min(charStart, chars.length - 1);
                    offset = Math.max(offset, 0);

                    cursor.setPaginator(BookPaginator.this).setText(buffer).setOffset(offset);
                } else {
                    cursor = null;
                }
            } catch (Exception e) {
                // Empty
            }
            return cursor;
        }
    }

    /**
     * UTF-16LE character encoding.
     */
    class Utf16LePageFinder extends PageFinder {

        @Override
        public byte[] getLfBytes() {
            return new byte[]{0x0a, 0x00};
        }

        @Override
        public byte[] getCrLfBytes() {
            return new byte[]{0x0d, 0x00, 0x0a, 0x00};
        }

        @Override
        public byte[] getBomBytes() {
            return new byte[]{(byte) 0xff, (byte) 0xfe};
        }

        @Override
        public TextCursor decode(final byte[] mem, final int start, final int end, final int index) {
            TextCursor cursor = null;
            try {
                // Same halving as big-endian: byte 7 gives char 3.
                final int charStart = index / 2;
                String text = new String(mem, "UTF-16LE");
                text = indentParagraph(text);

                char[] chars = text.toCharArray();
                if (chars != null) {

                    CharBuffer buffer = new CharBuffer(chars, start, end);
                    cursor = new TextCursor();

                    int offset = Math.min(charStart, chars.length - 1);
                    offset = Math.max(offset, 0);

                    cursor.setPaginator(BookPaginator.this).setText(buffer).setOffset(offset);
                } else {
                    cursor = null;
                }

            } catch (Exception e) {
                // Empty
            }
            return cursor;
        }
    }

    /**
     * ASCII character encoding.
     */
    class AsciiPageFinder extends PageFinder {

        @Override
        public byte[] getLfBytes() {
            return new byte[]{0x0a};
        }

        @Override
        public byte[] getCrLfBytes() {
            return new byte[]{0x0d, 0x0a};
        }

        @Override
        public byte[] getBomBytes() {
            return null;
        }

        @Override
        public TextCursor decode(final byte[] mem, final int start, final int end, final int index) {
            TextCursor cursor = null;
            try {
                // One byte per char, so the byte offset is used directly as the char offset.
                String text = new String(mem, "US-ASCII");
                text = indentParagraph(text);

                char[] chars = text.toCharArray();

                if (chars != null) {

                    CharBuffer buffer = new CharBuffer(chars, start, end);
                    cursor = new TextCursor();

                    int offset = Math.min(index, chars.length - 1);
                    offset = Math.max(offset, 0);

                    cursor.setPaginator(BookPaginator.this).setText(buffer).setOffset(offset);
                } else {
                    cursor = null;
                }
            } catch (Exception e) {
                // Empty
            }
            return cursor;
        }
    }

    /**
     * Finds page boundaries at line breaks.
     */
    abstract class PageFinder {

        /**
         * Markers are fetched once per finder and compared byte by byte against the shared buffer.
         */
        private byte[] lfMarker;
        private byte[] crlfMarker;
        private byte[] bomMarker;

        /**
         * Constructor
         */
        public PageFinder() {
            // These abstract getters run before subclass fields are initialised, so overrides must
            // only return constants.
            this.lfMarker = this.getLfBytes();
            this.crlfMarker = this.getCrLfBytes();
            this.bomMarker = this.getBomBytes();
        }

        /**
         * LF 的字节表示.
         */
        public abstract byte[] getLfBytes();

        /**
         * CR+LF 的字节表示.
         */
        public abstract byte[] getCrLfBytes();

        /**
         * BOM 的字节表示.
         */
        public abstract byte[] getBomBytes();

        /**
         * 根据页面字节解码生成 TextCursor. - mem : 页面字节. - start, end : 页面在书中的字节范围. -
         * offset : 用于定位的字节偏移.
         */
        public abstract TextCursor decode(byte[] mem, int start, int end, int offset);

        /**
         * find next page metadata.
         */
        public TextCursor findNextPage(int position) {
            TextCursor cursor = null;

            // Without a line-break marker no boundary can be found.
            if (lfMarker == null) {
                return null;
            }

            // For an empty or inverted range, only position == startOffset yields a page. That page
            // has null chars and spans the whole range.
            if (endOffset - startOffset <= 0) {

                if (position == startOffset) {

                    CharBuffer buffer = new CharBuffer(null, startOffset, endOffset);

                    cursor = new TextCursor();
                    cursor.setPaginator(BookPaginator.this).setText(buffer).setOffset(0);

                }

                return cursor;
            }

            // 超出范围返回 null
            if (position < startOffset)
                return cursor;

            // The range is half-open, so endOffset has no page after it.
            if (position >= endOffset)
                return cursor;

            // Scans backward to the previous line break, and the page starts just after it. The
            // arithmetic treats buffer[0..num-1] as the bytes ending right before offset.
            int start;
            if (!isAtOrBeforeStart(position)) {

                int offset = position;
                boolean searched = false; // 是否结束搜寻
                do {

                    int num = scanBoundary(offset, false);

                    if (num <= 0)
                        break;

                    int index;
                    for (index = num - 1; index >= 0; index--) { // 判断换行符号

                        int tmp = this.lfMarker.length - 1;
                        int at = index;
                        while (tmp >= 0 && at >= 0 && BookPaginator.this.buffer[at] == this.lfMarker[tmp]) {
                            tmp--;
                            at--;
                        }

                        if (tmp < 0) { // LF found
                            // Example: offset 100, num 10 (bytes 90..99) and an LF at index 6
                            // (byte 96) give offset 97.
                            offset -= (num - index - 1);
                            searched = true;
                            break;
                        }
                    }

                    if (index < 0) {

                        int tmp = offset - num;
                        if (isAtOrBeforeStart(tmp)) {
                            offset = tmp;
                            break;
                        }

                        tmp = Math.min(num, this.lfMarker.length);
                        // Steps back by num less the marker length, so a multi-byte marker split
                        // across two reads still matches. Example: num 8192 with a 2-byte LF moves
                        // back 8190.
                        offset -= (num - tmp);
                    }

                } while (searched != true);

                start = offset;
            } else {
                start = position;
            }

            // Scans forward from position to the next line break. The page ends just past it, and
            // buildPage later trims that break.
            int end;
            if (!isAtOrAfterEnd(position)) {

                int offset = position;
                boolean searched = false;

                do {

                    int num = scanBoundary(offset, true);
                    if (num <= 0)
                        break;

                    int index;
                    for (index = 0; index < num; index++) { // 判断换行符号

                        int at = index;
                        int point;
                        for (point = 0; point < this.lfMarker.length; point++) {

                            if (at >= num || BookPaginator.this.buffer[at] != this.lfMarker[point])
                                break;
                            at++;
                        }

                        if (point >= this.lfMarker.length) { // LF found
                            // Example: offset 97 and a 1-byte LF at index 5 (byte 102) give end
                            // 103.
                            offset += index + this.lfMarker.length;
                            searched = true;
                            break;
                        }
                    }

                    if (index >= num) {

                        int tmp = offset + num;
                        if (isAtOrAfterEnd(tmp)) {
                            offset = tmp;
                            break;
                        }

                        tmp = Math.min(num, this.lfMarker.length);
                        // This keeps the same marker-length overlap as the backward scan.
                        offset += (num - tmp);
                    }

                } while (searched != true);

                end = offset;

            } else {
                end = position;
            }

            // Pages are [start, end) byte spans, and position becomes the cursor position inside the
            // page.
            return buildPage(start, end, position);
        }

        /**
         * find prev page metadata.
         */
        public TextCursor findPrevPage(int position) {
            TextCursor cursor = null;

            if (lfMarker == null) {
                return null;
            }

            // For an empty or inverted range, only position == endOffset yields a page.
            if (endOffset - startOffset <= 0) {

                if (position == endOffset) {

                    CharBuffer buffer = new CharBuffer(null, startOffset, endOffset);

                    cursor = new TextCursor();
                    cursor.setPaginator(BookPaginator.this).setText(buffer).setOffset(0);
                }

                return cursor;
            }

            if (isAtOrBeforeStart(position)) // 已经是第一页
                return null;

            int end;
            int start;

            // First finds where the previous page ends: just after the line break before position. If
            // position directly follows an LF, the first match is at num-1 and end stays at position.
            if (!isAtOrAfterEnd(position)) {

                int offset = position;
                boolean searched = false; // 是否结束搜寻

                do {

                    int num = scanBoundary(offset, false);

                    if (num <= 0)
                        break;

                    int index;
                    for (index = num - 1; index >= 0; index--) { // 判断换行符号

                        int tmp = this.lfMarker.length - 1;
                        int at = index;
                        while (tmp >= 0 && at >= 0 && BookPaginator.this.buffer[at] == this.lfMarker[tmp]) {
                            tmp--;
                            at--;
                        }

                        if (tmp < 0) { // LF found
                            offset -= (num - index - 1);
                            searched = true;
                            break;
                        }
                    }

                    if (index < 0) {

                        int tmp = offset - num;
                        if (isAtOrBeforeStart(tmp)) {
                            offset = tmp;
                            break;
                        }

                        tmp = Math.min(num, this.lfMarker.length);
                        offset -= (num - tmp);
                    }

                } while (searched != true);

                // Reaching the range start without finding a line break gives no previous page.
                if (searched != true)
                    return null;

                end = offset;
            } else {
                end = position;
            }

            // Then scans back from end to the line break that precedes the previous page.
            if (!isAtOrBeforeStart(end)) {

                int offset = end;
                boolean searched = false;

                do {

                    int num = scanBoundary(offset, false);
                    if (num <= 0)
                        break;

                    int index;
                    for (index = num - 1; index >= 0; index--) { // 判断换行符号

                        int tmp = this.lfMarker.length - 1;
                        int at = index;
                        while (tmp >= 0 && at >= 0 && BookPaginator.this.buffer[at] == this.lfMarker[tmp]) {
                            tmp--;
                            at--;
                        }

                        if (tmp < 0) { // LF found

                            // Only an LF ending exactly at end, in the first read, is that page's
                            // own terminator. Any other LF marks the page's start.
                            if (index != (num - 1) || offset != end) {

                                offset -= (num - index - 1);
                                searched = true;
                                break;

                            } else {
                                // skip the line break that ends this page; the loop steps back once more
                                index -= this.lfMarker.length - 1;
                            }
                        }
                    }

                    if (index < 0) {

                        int tmp = offset - num;
                        if (isAtOrBeforeStart(tmp)) {
                            offset = tmp;
                            break;
                        }

                        tmp = Math.min(num, this.lfMarker.length);
                        offset -= (num - tmp);
                    }

                } while (searched != true);

                start = offset;
            } else {
                start = end;
            }

            return buildPage(start, end, position);
        }

        /**
         * 根据范围和缓冲偏移构建 TextCursor，可以处理 BOM 和尾部额外的换行.
         */
        private TextCursor buildPage(final int s, final int e, final int position) {
            // Empty or inverted spans give no page.
            if (s >= e)
                return null;

            byte[] mem;

            TextCursor cursor = null;

            // start counts bytes dropped at the front and size is one past the last kept byte. end
            // is the kept length, size - start.
            byte[] saved = BookPaginator.this.readBytes(s, e - s);
            int size = e - s;
            int start = 0;
            int end = size - 0;
            // position is relative to the page and clamped to [0, length-1]. Example: s=97, e=103,
            // position=100 gives 3. A prev-page position past e gives the last byte.
            int cached = Math.max(0, Math.min(end - 1, position - s));

            /* BOM (Byte Order Mark) */
            if (isAtOrBeforeStart(s) && bomMarker != null && end >= bomMarker.length) {

                // This is reached only when the page begins at the range start, so a BOM pattern
                // mid-book stays as text.
                int i = 0;
                for (; i < bomMarker.length; i++) {

                    if (saved[i] != bomMarker[i])
                        break;
                }

                if (i >= bomMarker.length) {

                    start += bomMarker.length;
                    // Example: a 3-byte UTF-8 BOM moves cached 5 to 2.
                    cached = Math.max(0, cached - bomMarker.length); // update
                    end = size - start;
                }
            }

            /* CR+LF Check */
            boolean crlf = false;
            // CR+LF is tested first so both bytes are trimmed. Testing LF first would leave a
            // stray CR.
            if (crlfMarker != null && end >= crlfMarker.length) {

                int point = crlfMarker.length - 1;
                int i = size - 1;
                while (i >= 0 && point >= 0 && saved[i] == crlfMarker[point]) {
                    i--;
                    point--;
                }

                if (point < 0) {

                    size -= crlfMarker.length;
                    end = size - start;
                    cached = Math.max(0, Math.min(end - 1, cached));
                    crlf = true;
                }
            }

            /* LF Check */
            if (lfMarker != null && end >= lfMarker.length && crlf != true) {

                // This runs only if no CR+LF was trimmed, so at most one line break is removed.
                int point = lfMarker.length - 1;
                int i = size - 1;
                while (i >= 0 && point >= 0 && saved[i] == lfMarker[point]) {
                    i--;
                    point--;
                }

                if (point < 0) {

                    size -= lfMarker.length;
                    end = size - start;
                    cached = Math.max(0, Math.min(end - 1, cached));
                }
            }

            // A page holding only a BOM and/or a line break gets null chars. It keeps s and e so
            // navigation can step past it.
            if (start == size) {

                CharBuffer buffer = new CharBuffer(null, s, e);

                cursor = new TextCursor();
                cursor.setPaginator(BookPaginator.this).setText(buffer).setOffset(0);

            } else { // pages not zero bytes.

                // The read array is reused only when nothing was trimmed. Otherwise the kept bytes
                // are copied.
                if (start == 0 && size == e - s) {
                    mem = saved;
                } else {
                    mem = new byte[end];
                    System.arraycopy(saved, start, mem, 0, end);
                }

                // The untrimmed span s..e is passed, so the cursor's text covers the dropped line
                // break and the next page starts at e.
                cursor = decode(mem, s, e, cached);
            }

            return cursor;
        }

    }
}
