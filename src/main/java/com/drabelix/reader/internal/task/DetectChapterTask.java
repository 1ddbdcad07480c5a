/*
 * Scans a local text book for chapter headings and saves them as its catalog. doWork runs
 * detectChapters, which memory-maps the file read-only and walks it line by line with readLine. It
 * records the byte offset of every line that matches a chapter-title pattern, then a second pass
 * turns consecutive offsets into byte lengths. The catalog is serialized with Gson, keeping only
 * exposed fields, and written through BookshelfDao under the book's id and server tag.
 */
package com.drabelix.reader.internal.task;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.util.FileDetector;
import com.lanlemex.util.LogUtil;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.reader.book.BookCatalog;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetectChapterTask extends DownloadTask {

    public ShelfBook shelfBook;

    public DetectChapterTask(Context context, ShelfBook shelfBook) {
        super(context);
        this.shelfBook = shelfBook;
    }

    @Override
    public String getType() {
        return "type_detect_chapter";
    }

    @Override
    public void doWork() {
        LogUtil.i("lih", "lih detect chapter start");
        List<BookCatalogItem> bookCatalogItemList = detectChapters();
        LogUtil.i("lih", "lih detect chapter end");
        //缓存目录
        BookCatalog bookCatalog = new BookCatalog();
        bookCatalog.setBookId(shelfBook.getBookid());
        bookCatalog.setChapterList(bookCatalogItemList);
        String catalogMessage = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(bookCatalog);
        // An empty list is still stored when no headings are found or the file can't be read; the
        // last-chapter-title argument is passed as null here.
        BookshelfDao.getInstance(context).updateCatalogContent(shelfBook.getBookid(), shelfBook.getServertag(), catalogMessage, null);
    }
    private List<BookCatalogItem> detectChapters(){
        MappedByteBuffer in = null;
        List<BookCatalogItem> bookCatalogItemList = new ArrayList<>();
        String path = shelfBook.getPath();
        // A missing path, a missing file or a failed mapping each give an empty list rather than
        // an error. Positions and lengths are byte offsets into the file, not character indices.
        if (TextUtils.isEmpty(path)) {
            return bookCatalogItemList;
        }
        File file = new File(path);
        if (!file.exists()) {
            return bookCatalogItemList;
        }
        long size = file.length();
        String charset = FileDetector.detectEncoding(file);
        boolean isUtf16le = "UTF-16LE".equals(charset);
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "r");
            in = randomAccessFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, size);
        } catch (Exception e) {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception e2) {
                }
            }
        }

        int curPos = 0;
        if (in != null) {
            List<Integer> offsets = new ArrayList<>();
            // Matches a whole line with at most 30 leading characters, then 第, a run of Chinese
            // numerals or ASCII digits with optional spaces around it, one of the listed unit
            // characters such as 章 or 回, and at most 60 trailing characters.
            String chapterTitleExpr = "^.{0,30}第\\s*(〇|零|一|二|三|四|五|六|七|八|九|十|百|千|[0-9])+\\s*(章|节|回|集|卷|番|篇).{0,60}$";
            Pattern pattern = Pattern.compile(chapterTitleExpr);
            while (true) {
                try {
                    byte[] buffer = readLine(in, curPos, (int) size, isUtf16le);
                    if (buffer == null) {
                        break;
                    }
                    int len = buffer.length;
                    // The line is decoded with the detected charset only for matching; curPos
                    // still advances by the raw byte count len.
                    String line = new String(buffer, charset);
                    // Only one kind of break is stripped: if a \r\n is present, every \r\n is
                    // removed, otherwise every \n is. The stored title is trimmed as well.
                    if (line.indexOf("\r\n") != -1) {
                        line = line.replaceAll("\r\n", "");
                    } else if (line.indexOf("\n") != -1) {
                        line = line.replaceAll("\n", "");
                    }
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        BookCatalogItem item = new BookCatalogItem();
                        // Chapter ids are the list indices as strings: "0", "1", "2" and so on.
                        item.setChapterId(Integer.toString(bookCatalogItemList.size()));
                        item.setChapterTitle(line.trim());
                        item.setPosition(curPos);
                        offsets.add(curPos);
                        bookCatalogItemList.add(item);
                    }
                    // readLine returns at least one byte while curPos < size, so the loop ends
                    // once the last line is consumed. A decode or read error also ends it, and the
                    // chapters found so far are kept.
                    curPos += len;
                    if(curPos >= size){
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }
            // Each chapter runs from its own offset to the next chapter's offset, and the last one
            // runs to the end of the file. With headings at 0, 120 and 500 in an 800-byte file,
            // the lengths are 120, 380 and 300. Text before the first heading belongs to no
            // chapter.
            if(bookCatalogItemList.size() > 0){
                LogUtil.i("lih", "lih detect chapter succed");
                for (int i = 0; i < bookCatalogItemList.size(); i++) {
                    if(i >= offsets.size()){
                        break;
                    }
                    BookCatalogItem item = bookCatalogItemList.get(i);
                    curPos = offsets.get(i);
                    int endPos;
                    if(i < offsets.size() -1){
                        endPos =  offsets.get(i+1);
                    }else{
                        endPos = (int)size;
                    }
                    item.setPosition(curPos);
                    item.setLength(endPos - curPos);
                }
            }
        }

        return bookCatalogItemList;
    }

    // Returns the bytes from off up to and including the next line break.
    protected byte[] readLine(MappedByteBuffer buffer, int off, int len, boolean utf16le) {
        // If no break is found, the rest of the buffer up to len is returned, and when off equals
        // len the array is empty. In UTF-16LE mode a 0x0A byte counts only at an even distance
        // from off and when followed by a zero byte, which is how '\n' is encoded there; both
        // bytes are included.
        int iOffset, i;
        for (iOffset = off; iOffset < len; iOffset++) {
            if (buffer.get(iOffset) == '\n' && (!utf16le || ((iOffset - off) % 2 == 0
                    && iOffset + 1 < len && buffer.get(iOffset + 1) == 0))) {
                iOffset++;
                if (utf16le) {
                    iOffset++;
                }
                break;
            }
        }
        byte[] buf = new byte[iOffset - off];
        for (i = 0; i < buf.length; i++) {
            buf[i] = buffer.get(off + i);
        }
        return buf;
    }
}
