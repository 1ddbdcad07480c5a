/*
 * Lays book text out into pages and draws them, holding three PageInfo slots for the previous,
 * current and next page. openBook and fillSlot give the current slot a paginator and a start mark;
 * getPageInfo derives a missing neighbour from the current slot's marks or, at a book edge, from a
 * book the BookLoader resolves; layoutSlot turns marks into TextLine lists; drawPage draws a slot
 * and shiftPages rotates the slots after a flip. Slot states used here: 1 nothing to show, 2
 * waiting for its book, 3 and 4 awaiting forward or backward layout, 5 laid out. readerView must
 * be set before opening, jumping or flipping.
 */
package sybelix.plus.reader.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.lanlemex.util.PixelUtil;

import java.util.ArrayList;
import java.util.List;

import sybelix.plus.reader.Page;
import sybelix.plus.reader.PageCanvas;
import sybelix.plus.reader.PageEvent;
import sybelix.plus.reader.book.Book;
import sybelix.plus.reader.book.BookLoader;
import sybelix.plus.reader.pagination.BookPaginator;
import sybelix.plus.reader.pagination.BookPosition;
import sybelix.plus.reader.pagination.CharBuffer;
import sybelix.plus.reader.pagination.PageInfo;
import sybelix.plus.reader.pagination.PageLayout;
import sybelix.plus.reader.pagination.PageRange;
import sybelix.plus.reader.pagination.PaginatorProvider;
import sybelix.plus.reader.pagination.TextCursor;
import sybelix.plus.reader.pagination.TextLine;
import sybelix.plus.reader.pagination.TextSegment;
import sybelix.plus.reader.text.TextMeasurer;

public class ReaderView implements PageModel {
    /**
     * Last canvas size seen by drawPage; layout reads these through getWidth and getHeight to size
     * the text area.
     */
    private int width;
    private int height;

    /**
     * Host whose page view is told to resetPages after slots change; it is also passed to every
     * page listener.
     */
    public PageEvent readerView;
    protected PageCanvas pageCanvas;
    /**
     * Supplies the adjacent book when the current one has no more text in a direction; while null,
     * flips stop at the edges of the current book.
     */
    protected BookLoader bookSource;

    private List<Page.PageListener> pageListeners = new ArrayList<>();

    /**
     * The three slot objects are swapped by shiftPages, not copied, so a reference kept to one of
     * them can stand for a different side after a flip.
     */
    public PageInfo previousSlot = new PageInfo();
    public PageInfo currentSlot = new PageInfo();
    public PageInfo nextSlot = new PageInfo();

    /**
     * At 0 text is drawn and measured with plain drawText and measureText; above 0 every run goes
     * through the spaced-text calls of PageCanvas.
     */
    private int letterSpacing = 0;
    private int paragraphSpacing;

    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    /**
     * The one highlighted span; drawLine paints only lines whose text is the same as the
     * selection's.
     */
    private TextSegment selection;
    /**
     * When true, scheduleFlip starts a background pass that records the range of every page in the
     * paginator's cache.
     */
    private boolean autoFlip;

    public void setPageCanvas(PageCanvas canvas) {
        this.pageCanvas = canvas;
    }

    public void openBook(Book book, BookPosition position) {
        // Release comes first because fillSlot builds a fresh paginator without resetting the old
        // ones; the neighbours stay empty until getPageInfo derives them.
        releasePages();
        fillSlot(currentSlot, book, position);
        readerView.getPageView().resetPages();
    }

    /**
     * Behaves exactly as openBook.
     */
    public void showChapter(Book book, BookPosition position) {
        openBook(book, position);
    }

    /**
     * A start mark is placed only when book.state is 2. Otherwise the slot gets state 2 and
     * drawPage hands it to onDecorDraw instead of drawing lines.
     */
    public void fillSlot(PageInfo slot, Book book, BookPosition position) {
        slot.reset();
        // A new paginator is built on every fill, so two slots filled from the same book hold
        // separate paginators that isSameSource can still match.
        BookPaginator paginator = new PaginatorProvider(book).getPaginator();
        slot.setPaginator(paginator);

        if (book.state == Book.STATE_READY) {
            TextCursor startCursor = null;
            if (position != null) {
                // The page holding startIndex is looked up and the cursor moved to endIndex inside
                // it; a failed or empty lookup falls back to the paginator's first page.
                TextCursor cursor = paginator.pageAfter(position.startIndex);
                if (cursor != null && !cursor.isEmpty()) {
                    cursor.setOffset(position.endIndex);
                    startCursor = cursor;
                }
            }

            slot.setStartMark(startCursor == null ? paginator.firstPage() : startCursor);
        } else {
            slot.state = 2;
        }
    }

    /**
     * Fills a slot at a book edge: atStart gives a start mark on the first page, to be laid out
     * forward; otherwise an end mark after the last character of the last page, to be laid out
     * backward.
     */
    public void fillSlotAt(PageInfo slot, Book book, boolean atStart) {
        slot.reset();
        BookPaginator paginator = new PaginatorProvider(book).getPaginator();
        slot.setPaginator(paginator);

        if (book.state == Book.STATE_READY) {
            if (atStart) {
                slot.setStartMark(paginator.firstPage());
            } else {
                TextCursor lastPage = paginator.lastPage();
                // Offset at the text length makes backward layout take the whole last page, ending
                // after its final character.
                lastPage.setOffset(lastPage.text.length());
                slot.setEndMark(lastPage);
            }
        } else {
            slot.state = 2;
        }
    }

    public void releasePages() {
        // A neighbour's paginator is reset only when it is not the current one and not from the
        // same source; the current paginator is reset last, so the comparisons still see it.
        if (previousSlot.paginator != null && previousSlot.paginator != currentSlot.paginator && !previousSlot.paginator.isSameSource(currentSlot.paginator)) {
            previousSlot.paginator.reset();
        }

        previousSlot.reset();
        if (nextSlot.paginator != null && nextSlot.paginator != currentSlot.paginator && !nextSlot.paginator.isSameSource(currentSlot.paginator)) {
            nextSlot.paginator.reset();
        }

        nextSlot.reset();
        if (currentSlot.paginator != null) {
            currentSlot.paginator.reset();
        }

        currentSlot.reset();
    }

    /**
     * Unlike releasePages, the current slot keeps its paginator and marks, so the same position
     * can be laid out again under new settings; neighbours are dropped and rederived later.
     */
    public void refreshPages() {
        if (previousSlot.paginator != null && previousSlot.paginator != currentSlot.paginator && !previousSlot.paginator.isSameSource(currentSlot.paginator)) {
            previousSlot.paginator.reset();
        }

        previousSlot.reset();

        if (nextSlot.paginator != null && nextSlot.paginator != currentSlot.paginator && !nextSlot.paginator.isSameSource(currentSlot.paginator)) {
            nextSlot.paginator.reset();
        }

        nextSlot.reset();
        currentSlot.cancelSelection();
        releaseAll();
    }

    public void jumpTo(BookPosition position) {
        // Only a laid-out current slot is moved, and only inside its own paginator; if the
        // position cannot be found nothing changes, neighbours included.
        if (currentSlot.state == 5) {
            TextCursor startCursor = null;
            if (position != null) {
                TextCursor cursor = currentSlot.paginator.pageAfter(position.startIndex);
                if (cursor != null && !cursor.isEmpty()) {
                    cursor.setOffset(position.endIndex);
                    startCursor = cursor;
                }
            }

            if (startCursor != null) {
                // Neighbours are cleared because they were derived from the old marks and would no
                // longer sit next to the new page.
                if (previousSlot.paginator != null && previousSlot.paginator != currentSlot.paginator && !previousSlot.paginator.isSameSource(currentSlot.paginator)) {
                    previousSlot.paginator.reset();
                }

                previousSlot.reset();
                if (nextSlot.paginator != null && nextSlot.paginator != currentSlot.paginator && !nextSlot.paginator.isSameSource(currentSlot.paginator)) {
                    nextSlot.paginator.reset();
                }

                nextSlot.reset();

                currentSlot.setStartMark(startCursor);
                readerView.getPageView().resetPages();
            }
        }
    }

    public void jumpToEnd() {
        // An empty last page leaves the reader where it is; otherwise the new end mark is laid out
        // backward so the final page ends at the book's last character.
        if (currentSlot.state == 5) {
            TextCursor endCursor = currentSlot.paginator.lastPage();
            if (endCursor != null && !endCursor.isEmpty()) {
                endCursor.setOffset(endCursor.text.chars.length);
            } else {
                endCursor = null;
            }

            if (endCursor != null) {
                if (previousSlot.paginator != null && previousSlot.paginator != currentSlot.paginator && !previousSlot.paginator.isSameSource(currentSlot.paginator)) {
                    previousSlot.paginator.reset();
                }

                previousSlot.reset();
                if (nextSlot.paginator != null && nextSlot.paginator != currentSlot.paginator && !nextSlot.paginator.isSameSource(currentSlot.paginator)) {
                    nextSlot.paginator.reset();
                }

                nextSlot.reset();
                currentSlot.setEndMark(endCursor);
                readerView.getPageView().resetPages();
            }
        }
    }

    public void setBookSource(BookLoader loader) {
        bookSource = loader;
    }

    public void highlightSegment(TextSegment segment) {
        // The single selection is replaced, then all pages are redrawn so drawLine can paint the
        // overlap with selectedPaint.
        selection.clear();
        selection.copyFrom(segment);
        readerView.getPageView().resetPages();
    }

    public void refreshBook(int direction, Book book, boolean atStart) {
        // Refills the first slot, checked previous, current, next, that waits in state 2 for a
        // book with the same id. A previous slot ends on the book's last page and a next slot
        // starts on its first; a current slot drops its neighbours, starts on the first page and
        // notifies listeners with reason 3.
        if (book != null && book.getId() != null) {
            if (previousSlot.paginator != null && previousSlot.state == 2 && book.getId().equals((previousSlot.paginator.book.getId()))) {
                fillSlotAt(previousSlot, book, false);
                readerView.getPageView().resetPages();
            } else if (currentSlot.paginator != null && currentSlot.state == 2 && book.getId().equals((currentSlot.paginator.book.getId()))) {
                releasePages();
                fillSlotAt(currentSlot, book, true);
                readerView.getPageView().resetPages();
                notifyListeners(3);
            } else if (nextSlot.paginator != null && nextSlot.state == 2 && book.getId().equals((nextSlot.paginator.book.getId()))) {
                fillSlotAt(nextSlot, book, true);
                readerView.getPageView().resetPages();
            }
        }
    }

    public void setSize(int width, int height) {
        // drawPage calls this on every draw, so the check keeps a steady size from dropping
        // neighbours and caches each frame.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            updateLoadingPosition();
            requestLayout();
        }
    }

    /** Called when the size changes, to place what is drawn while a book loads. */
    public void updateLoadingPosition() {
    }

    public void setAutoFlip(boolean flip) {
        autoFlip = flip;
    }

    /**
     * Clears the cache of every paginator held by any slot; a paginator shared by two slots is
     * simply cleared twice.
     */
    public void releaseAll() {
        if (previousSlot.paginator != null) {
            previousSlot.paginator.clearCache();
        }

        if (currentSlot.paginator != null) {
            currentSlot.paginator.clearCache();
        }

        if (nextSlot.paginator != null) {
            nextSlot.paginator.clearCache();
        }
    }

    /**
     * Layout is redone lazily: refreshPages drops neighbours and caches, and the next drawPage
     * lays pages out again.
     */
    public void requestLayout() {
        refreshPages();
    }

    /** Lays the pages out again, as after a change of text style. */
    public void reload() {
        requestLayout();
    }

    @Override
    public void setReaderView(PageEvent readerView) {
        this.readerView = readerView;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public int getViewWidth() {
        return width;
    }

    public int getViewHeight() {
        return height;
    }

    public int getLeftMargin() {
        return paddingLeft;
    }

    public int getRightMargin() {
        return paddingRight;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingRight() {
        return paddingRight;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setParagraphSpacing(int spacing) {
        // Negative values are ignored; the spacing is added to the height of every text line, but
        // not to blank lines.
        if (spacing >= 0) {
            this.paragraphSpacing = spacing;
            refreshPages();
        }
    }

    public ReaderView(Context context) {
        // Margins are given in dp and converted to pixels once; the top padding is 0.
        this.paragraphSpacing = PixelUtil.dpToPx(context, 10);
        this.paddingLeft = PixelUtil.dpToPx(context, 15);
        this.paddingTop = PixelUtil.dpToPx(context, 0);
        this.paddingRight = PixelUtil.dpToPx(context, 15);
        this.paddingBottom = PixelUtil.dpToPx(context, 7);
        this.selection = new TextSegment();
        this.autoFlip = false;
    }

    /**
     * These return null here, so no header, footer or title is drawn and none of their height is
     * taken from the text area.
     */
    public PageDecor createHeader() {
        return null;
    }

    public PageDecor createFooter() {
        return null;
    }

    public PageDecor createTitle(PageInfo slot) {
        return null;
    }

    @Override
    public synchronized void drawPage(PageCanvas canvas, Page.PageIndex side) {
        // The canvas and size are recorded first because layout reads the paint from pageCanvas
        // and the content size from width and height.
        setPageCanvas(canvas);
        setSize(canvas.getWidth(), canvas.getHeight());

        // Asking for a neighbour may derive it first, including resolving an adjacent book.
        PageInfo slot = getPageInfo(side);
        slot.setAnimated(false);
        layoutSlot(slot);

        drawBackground(canvas);

        // A slot still in state 1, 3 or 4 after layout, for example with no room left for text,
        // gets only the background and decor.
        if (slot.state == 5) {
            drawLines(slot);
            scheduleFlip(slot);
        } else if (slot.state == 2) {
            onDecorDraw(slot, slot.paginator.book.state);
        }

        if (createHeader() != null) {
            createHeader().draw(canvas, slot);
        }

        if (createFooter() != null) {
            createFooter().draw(canvas, slot);
        }
    }

    public void scheduleFlip(PageInfo slot) {
        // cache.generation is used as 1 idle, 2 a pass running, 3 all pages recorded; only an idle
        // cache starts a pass.
        if (autoFlip && slot.state == 5) {
            final PageLayout cache = slot.paginator.pageCache;
            if (cache.generation == 1) {
                // A snapshot of the marks is handed over because the slot objects keep rotating on
                // the UI side while the thread runs.
                final PageInfo snapshot = new PageInfo();
                snapshot.setPaginator(slot.paginator);
                snapshot.setStartMark(slot.startMark);
                snapshot.setEndMark(slot.endMark);
                snapshot.state = slot.state;
                cache.generation = 2;

                // 稍后在后台线程排版整本的页面
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100L);
                            layoutAhead(snapshot);
                        } catch (Exception e) {

                        }

                        // A pass that ended without reaching 3, through an exception or an early
                        // return, sets the cache back to 1 so a later draw can try again.
                        if (cache.generation != 3) {
                            cache.generation = 1;
                        }
                    }
                })).start();
            }
        }
    }

    public void layoutAhead(PageInfo slot) {
        // Needs a canvas, since layout reads its paint; a pass already at generation 3 does
        // nothing.
        if (pageCanvas != null && slot.state == 5) {
            PageLayout cache = slot.paginator.pageCache;
            if (cache.generation != 3) {
                cache.entries.clear();
                // The given page is recorded first; pages found walking backward are added with
                // flag true and those walking forward with false.
                cache.add(new PageRange(slot.startMark, slot.endMark), false);

                PageInfo backward = new PageInfo();
                backward.setPaginator(slot.paginator);
                backward.setStartMark(slot.startMark);
                backward.setEndMark(slot.endMark);
                backward.state = slot.state;

                // 从当前页向前逐页排版，记录每页的起止位置
                while (backward.state == 5 && !backward.startMark.isAtStart()) {
                    PageInfo backSlot = new PageInfo();
                    backSlot.setPaginator(backward.paginator);
                    // Each earlier page ends exactly where the previous one started and is laid
                    // out backward; the walk stops at the start or at the first page that cannot
                    // be laid out.
                    backSlot.setEndMark(backward.startMark);
                    layoutSlot(backSlot);
                    if (backSlot.state != 5) {
                        break;
                    }

                    cache.add(new PageRange(backSlot.startMark, backSlot.endMark), true);
                    backward = backSlot;
                }

                PageInfo forward = new PageInfo();
                forward.setPaginator(slot.paginator);
                forward.setStartMark(slot.startMark);
                forward.setEndMark(slot.endMark);
                forward.state = slot.state;

                // 再从当前页向后逐页排版
                while (forward.state == 5 && !forward.endMark.isAtEnd()) {
                    PageInfo forwardSlot = new PageInfo();
                    forwardSlot.setPaginator(forward.paginator);
                    // Each later page starts where the last one ended and is laid out forward,
                    // stopping at the end or at the first failure.
                    forwardSlot.setStartMark(forward.endMark);
                    layoutSlot(forwardSlot);
                    if (forwardSlot.state != 5) {
                        break;
                    }

                    cache.add(new PageRange(forwardSlot.startMark, forwardSlot.endMark), false);
                    forward = forwardSlot;
                }

                cache.generation = 3;
                readerView.getPageView().resetPages();
            }
        }
    }

    protected void drawBackground(PageCanvas canvas) {
        canvas.getCanvas().drawColor(Color.WHITE);
    }

    @Override
    public boolean dispatchTouch(MotionEvent event) {
        // Touches go only to the current page, and only while it reports itself enabled.
        if (currentSlot.isEnabled()) {
            return currentSlot.touchNode.dispatchTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean turnPage(Page.PageIndex direction) {
        // More text in the current paginator wins; only at its edge is the loader asked whether an
        // adjacent book can follow.
        boolean canAdvance = canFlip(direction == Page.PageIndex.next);
        if (!canAdvance) {
            canAdvance = hasNextBook(direction == Page.PageIndex.next);
        }

        return canAdvance;
    }

    @Override
    public synchronized void shiftPages(Page.PageIndex direction) {
        switch (direction) {
            case next:
                // A flip to a side still in state 1 is ignored. After a forward flip previous
                // takes the old current, current the old next, and the old previous object is
                // reset to become the new next.
                if (nextSlot.state != 1) {
                    // The slot leaving the window has its paginator reset unless the new current
                    // page still uses it or its source.
                    if (previousSlot.paginator != null && previousSlot.paginator != currentSlot.paginator && !previousSlot.paginator.isSameSource(currentSlot.paginator)) {
                        previousSlot.paginator.reset();
                    }

                    PageInfo temp = previousSlot;
                    previousSlot = currentSlot;
                    currentSlot = nextSlot;
                    nextSlot = temp;
                    nextSlot.reset();

                    notifyListeners(2);
                }
                break;

            case previous:
                if (previousSlot.state != 1) {
                    if (nextSlot.paginator != null && nextSlot.paginator != currentSlot.paginator && !nextSlot.paginator.isSameSource(currentSlot.paginator)) {
                        nextSlot.paginator.reset();
                    }

                    PageInfo temp = nextSlot;
                    nextSlot = currentSlot;
                    currentSlot = previousSlot;
                    previousSlot = temp;
                    previousSlot.reset();

                    notifyListeners(2);
                }
                break;
        }
    }

    public void addPageListener(Page.PageListener listener) {
        // A listener already present is not added twice, so it is notified once per event.
        if (!pageListeners.contains(listener)) {
            pageListeners.add(listener);
        }
    }

    public void removePageListener(Page.PageListener listener) {
        pageListeners.remove(listener);
    }

    /**
     * Reason 2 follows a slot rotation and reason 3 a refill of the current slot by refreshBook.
     */
    private void notifyListeners(int reason) {
        if (pageListeners.size() > 0) {
            List<Page.PageListener> listeners = pageListeners;

            for (int i = 0; i < listeners.size(); ++i) {
                Page.PageListener l = listeners.get(i);
                l.onPageEvent(readerView, reason);
            }
        }
    }

    @Override
    public void flip(boolean forward) {
        Page.PageIndex side = forward ? Page.PageIndex.next : Page.PageIndex.previous;
        // The target is laid out before the shift, so the new current slot already holds its lines
        // when the view redraws.
        if (turnPage(side)) {
            layoutSlot(getPageInfo(side));
            shiftPages(side);
            readerView.getPageView().resetPages();
        }

    }

    private boolean canFlip(boolean forward) {
        // Reads the current slot's marks, so it is only meaningful once that slot has been laid
        // out; getPageInfo lays it out first for this reason.
        return forward ? !currentSlot.endMark.isAtEnd() : !currentSlot.startMark.isAtStart();
    }

    private boolean hasNextBook(boolean isNext) {
        // The loader's handle call gives the answer; without a loader or a current paginator there
        // is never an adjacent book.
        return bookSource != null && currentSlot.paginator != null ? bookSource.handle(this, currentSlot.paginator.book, isNext) : false;
    }

    public PageInfo getPageInfo(Page.PageIndex side) {
        PageInfo slot = null;
        switch (side) {
            case current:
                slot = currentSlot;
                break;

            case next:
                slot = nextSlot;
                // A next slot is derived only while it is still empty. The current slot is laid
                // out first because its end mark is known only after that; the neighbour then
                // starts at that mark, or, at the edge, on the first page of the resolved book.
                if (nextSlot.state == 1) {
                    layoutSlot(currentSlot);
                    if (currentSlot.state == 5) {
                        if (canFlip(true)) {
                            nextSlot.setPaginator(currentSlot.paginator);
                            nextSlot.setStartMark(currentSlot.endMark);
                        } else if (hasNextBook(true) && bookSource != null) {
                            Book book = bookSource.resolve(this, currentSlot.paginator.book, true);
                            if (book != null) {
                                fillSlotAt(nextSlot, book, true);
                            }
                        }
                    } else if (currentSlot.state == 2 && hasNextBook(true) && bookSource != null) {
                        Book book = bookSource.resolve(this, currentSlot.paginator.book, true);
                        if (book != null) {
                            fillSlotAt(nextSlot, book, true);
                        }
                    }
                }

                break;

            case previous:
                slot = previousSlot;
                // Mirror of the next side: the neighbour ends at the current start mark and is
                // laid out backward, or ends on the last page of the previous book.
                if (previousSlot.state == 1) {
                    layoutSlot(currentSlot);
                    if (currentSlot.state == 5) {
                        if (canFlip(false)) {
                            previousSlot.setPaginator(currentSlot.paginator);
                            previousSlot.setEndMark(currentSlot.startMark);
                        } else if (hasNextBook(false) && bookSource != null) {
                            Book book = bookSource.resolve(this, currentSlot.paginator.book, false);
                            if (book != null) {
                                fillSlotAt(previousSlot, book, false);
                            }
                        }
                    } else if (currentSlot.state == 2 && hasNextBook(false) && bookSource != null) {
                        Book book = bookSource.resolve(this, currentSlot.paginator.book, false);
                        if (book != null) {
                            fillSlotAt(previousSlot, book, false);
                        }
                    }
                }
                break;
        }

        return slot;
    }

    public void drawLines(PageInfo slot) {
        PageDecor header = createHeader();
        Paint.FontMetrics fm = pageCanvas.paint.getFontMetrics();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        // Each baseline sits one descent above the bottom of its line: top 100, height 40 and
        // descent 8 give a baseline at 132.
        int baseline = (int) fm.descent;
        top += (header != null ? header.getHeight() : 0);

        // The title sits above the first line and pushes all text down by its height.
        if (slot.title != null) {
            slot.title.draw(pageCanvas, slot);
            top += slot.title.getHeight();
        }

        List<TextLine> lines = slot.pages;

        for (int i = 0; i < lines.size(); ++i) {
            TextLine line = lines.get(i);
            drawLine(left, top + line.height - baseline, line);
            top += line.height;
        }
    }

    public void layoutSlot(PageInfo slot) {
        // State 3 is laid out forward from startMark and 4 backward from endMark; any other state
        // is left as it is.
        if (slot.state != 5) {
            if (slot.state == 3) {
                layoutForward(slot);
            } else if (slot.state == 4) {
                layoutBackward(slot);
            }

        }
    }

    /**
     * Called by drawPage for a slot waiting for its book, with that book's state; it draws nothing
     * here.
     */
    public void onDecorDraw(PageInfo slot, int bookState) {

    }

    /** Lays out the slot, as layoutSlot does. */
    public void preparePage(PageInfo slot) {
        layoutSlot(slot);
    }

    /** A side exists when its slot has a position or a book to wait for once it is derived. */
    @Override
    public boolean hasPage(Page.PageIndex side) {
        return getPageInfo(side).state != 1;
    }

    @Override
    public void commitPage(Page.PageIndex side) {
        // Does what flip does after the page turn, without the turnPage check or the view reset.
        if (side != Page.PageIndex.current) {
            layoutSlot(getPageInfo(side));
            shiftPages(side);
        }
    }

    /** The tap zone of a point: 1 the left third of the width, 3 the right third, 2 between. */
    public int zoneAt(int x, int y) {
        // With width 900: x up to 299 gives 1, 300 to 599 gives 2, 600 and above gives 3.
        return x < width / 3 ? 1 : x >= width - width / 3 ? 3 : 2;
    }

    /**
     * Draws a line in up to three runs: text before the selection, the selected part in
     * selectedPaint, then the rest.
     */
    private void drawLine(int left, int baseline, TextLine line) {
        CharBuffer seg = line.text;
        if (seg != null && seg.length() > 0) {
            boolean rendered = false;
            TextPaint basePaint = pageCanvas.paint;
            if (!selection.isEmpty() && selection.text.isSameText(seg)) {
                int segStart = line.start;
                int segEnd = line.end;
                int selStart = selection.start;
                int selEnd = selection.end;
                // Nothing is highlighted unless the selection overlaps the line's start to end
                // range.
                if (selEnd > segStart && selStart < segEnd) {
                    TextPaint highlightPaint = pageCanvas.selectedPaint;
                    // Bounds outside the line are clamped: for a line from 10 to 30 and a
                    // selection from 20 to 50, 10 to 20 is drawn plain, 20 to 30 highlighted, and
                    // nothing after.
                    if (selStart < segStart || selStart >= segEnd) {
                        selStart = segStart;
                    }

                    if (selEnd <= segStart || selEnd > segEnd) {
                        selEnd = segEnd;
                    }

                    if (selStart > segStart) {
                        if (letterSpacing > 0) {
                            // Spaced-text calls take offsets relative to line.start, while
                            // drawText and measureText take indexes into the whole chars array.
                            pageCanvas.drawSpacedText(line, 0, selStart - line.start, left, baseline, letterSpacing, basePaint);
                            left = (int) ((float) left + pageCanvas.measureSpacedText(line, 0, selStart - line.start, letterSpacing, basePaint));
                        } else {
                            pageCanvas.drawText(line.text.chars, line.start, selStart - line.start, left, baseline, basePaint);
                            left = (int) ((float) left + basePaint.measureText(line.text.chars, line.start, selStart - line.start));
                        }
                    }

                    if (selStart < selEnd) {
                        if (letterSpacing > 0) {
                            pageCanvas.drawSpacedText(line, selStart - line.start, selEnd - selStart, left, baseline, letterSpacing, highlightPaint);
                            left = (int) ((float) left + pageCanvas.measureSpacedText(line, selStart - line.start, selEnd - selStart, letterSpacing, basePaint));
                        } else {
                            pageCanvas.drawText(line.text.chars, selStart, selEnd - selStart, left, baseline, highlightPaint);
                            left = (int) ((float) left + highlightPaint.measureText(line.text.chars, selStart, selEnd - selStart));
                        }
                    }

                    if (selEnd < segEnd) {
                        if (letterSpacing > 0) {
                            pageCanvas.drawSpacedText(line, selEnd - line.start, segEnd - selEnd, left, baseline, letterSpacing, basePaint);
                        } else {
                            pageCanvas.drawText(line.text.chars, selEnd, segEnd - selEnd, left, baseline, basePaint);
                        }
                    }

                    rendered = true;
                }
            }

            // A line with no part selected is drawn in one run with the base paint.
            if (!rendered) {
                if (letterSpacing > 0) {
                    pageCanvas.drawSpacedText(line, 0, line.end - line.start, left, baseline, letterSpacing, basePaint);
                } else {
                    pageCanvas.drawText(line.text.chars, line.start, line.end - line.start, left, baseline, basePaint);
                }
            }

        }
    }

    /**
     * Fills a page forward from startMark: empty segments become half-height blank lines, others
     * are broken into lines that fit the width, and layout stops at the first line that would
     * overflow. The cursor then points at the first character not placed, which becomes endMark
     * and the next page's start.
     */
    private void layoutForward(PageInfo slot) {
        if (slot.state != 5) {
            TextCursor chapter = new TextCursor();
            if (slot.state == 3) {
                chapter.copyFrom(slot.startMark);
            }

            if (!chapter.isEmpty()) {
                PageDecor header = createHeader();
                PageDecor footer = createFooter();
                // Header and footer heights come out of the text area; with no room left the slot
                // keeps its state and is drawn without text.
                int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom() - (header != null ? header.getHeight() : 0) - (footer != null ? footer.getHeight() : 0);
                if (contentWidth > 0 && contentHeight > 0) {
                    List<TextLine> pageLines = slot.pages;
                    pageLines.clear();
                    slot.title = null;
                    TextPaint paint = pageCanvas.paint;
                    // Line height is the text size rounded: 29.6 gives 30, so with 30 spacing each
                    // text line takes 60 and a 500 high area holds 8, as a ninth would reach 540.
                    int lineHeight = (int) (paint.getTextSize() + 0.5F);
                    int lineOffset = 0;
                    // A title is added only to a page that begins at the start of its text, and
                    // its height is counted as used.
                    if (chapter.isAtStart()) {
                        slot.title = createTitle(slot);
                        if (slot.title != null) {
                            lineOffset += slot.title.getHeight();
                        }
                    }

                    while (true) {
                        CharBuffer segment = chapter.text;
                        int segmentStart = chapter.offset;
                        int segmentEnd = segment.length();
                        // The following segment is fetched before this one is consumed, as the
                        // loop moves to it once this segment is fully placed.
                        TextCursor nextChapter = chapter.isAtEnd() ? null : chapter.nextPage();
                        if (segment.length() == 0) {
                            TextLine blankLine = new TextLine();
                            blankLine.text = segment;
                            blankLine.start = segmentStart;
                            blankLine.end = segmentEnd;
                            blankLine.height = lineHeight / 2;
                            lineOffset += blankLine.height;
                            if (lineOffset > contentHeight) {
                                lineOffset -= blankLine.height;
                                break;
                            }

                            pageLines.add(blankLine);
                        } else {
                            // A segment whose offset is already at its end has nothing left, so
                            // layout moves straight to the next one.
                            if (segmentStart == segmentEnd) {
                                if (nextChapter != null && !nextChapter.isEmpty()) {
                                    chapter.copyFrom(nextChapter);
                                    continue;
                                }
                                break;
                            }

                            int charOffset = segmentStart;

                            while (true) {
                                if (charOffset >= segmentEnd) {
                                    break;
                                }

                                TextLine measured = new TextLine();
                                int charCount = TextMeasurer.countFittingChars(measured, segment.chars, charOffset, segmentEnd - charOffset, contentWidth, letterSpacing, paint);
                                // When no character fits the width, the rest of the segment is
                                // treated as placed rather than looping forever.
                                if (charCount <= 0) {
                                    charOffset = segmentEnd;
                                    break;
                                }

                                measured.text = segment;
                                measured.start = charOffset;
                                measured.end = charOffset + charCount;
                                measured.height = lineHeight + paragraphSpacing;
                                lineOffset += measured.height;
                                if (lineOffset > contentHeight) {
                                    lineOffset -= measured.height;
                                    break;
                                }

                                pageLines.add(measured);
                                charOffset = measured.end;
                            }

                            // The page filled inside this segment; the cursor stays in it at the
                            // first character not placed.
                            if (charOffset < segmentEnd) {
                                chapter.setOffset(charOffset);
                                break;
                            }

                            chapter.setOffset(segmentEnd);
                        }

                        if (nextChapter == null || nextChapter.isEmpty()) {
                            break;
                        }

                        chapter.copyFrom(nextChapter);
                    }

                    // lineOffset receives the height available and charOffset the height used by
                    // the placed lines.
                    slot.lineOffset = contentHeight;
                    slot.charOffset = lineOffset;
                    slot.endMark.copyFrom(chapter);
                    slot.state = 5;
                }
            }
        }
    }

    /**
     * Fills a page backward from endMark. Each segment is broken into lines from its start up to
     * the cursor, so breaks match forward layout, then the last of those lines are taken until the
     * height is used up; the cursor ends where the page begins and becomes startMark.
     */
    private void layoutBackward(PageInfo slot) {
        if (slot.state != 5) {
            TextCursor chapter = new TextCursor();
            if (slot.state == 4) {
                chapter.copyFrom(slot.endMark);
            }

            if (!chapter.isEmpty()) {
                PageDecor header = createHeader();
                PageDecor footer = createFooter();
                int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom() - (header != null ? header.getHeight() : 0) - (footer != null ? footer.getHeight() : 0);
                if (contentWidth > 0 && contentHeight > 0) {
                    List<TextLine> pageLines = slot.pages;
                    pageLines.clear();
                    List<TextLine> reverse = new ArrayList<>();
                    slot.title = null;
                    TextPaint paint = pageCanvas.paint;
                    int lineHeight = (int) (paint.getTextSize() + 0.5F);
                    int lineOffset = 0;

                    while (true) {
                        CharBuffer segment = chapter.text;
                        int segmentEnd = chapter.offset;
                        int segmentStart = 0;
                        TextCursor previousChapter = null;
                        // The preceding segment is positioned at its end, so the whole of it is
                        // available when the walk moves there.
                        if (!chapter.isAtStart()) {
                            previousChapter = chapter.previousPage();
                            if (previousChapter != null && !previousChapter.isEmpty()) {
                                previousChapter.setOffset(previousChapter.text.length());
                            }
                        }

                        if (segment.length() == 0) {
                            // An empty segment at the end mark itself opens the following page in
                            // forward layout, so it is skipped here.
                            if (chapter.isSamePosition(slot.endMark)) {
                                if (previousChapter != null && !previousChapter.isEmpty()) {
                                    chapter.copyFrom(previousChapter);
                                    continue;
                                }
                                break;
                            }

                            TextLine blankLine = new TextLine();
                            blankLine.text = segment;
                            blankLine.start = segmentStart;
                            blankLine.end = segmentEnd;
                            blankLine.height = lineHeight / 2;
                            lineOffset += blankLine.height;
                            if (lineOffset > contentHeight) {
                                lineOffset -= blankLine.height;
                                // When the blank line no longer fits, the page begins at the
                                // segment after it.
                                chapter.copyFrom(chapter.nextPage());
                                break;
                            }

                            pageLines.add(0, blankLine);
                        } else {
                            if (segmentStart == segmentEnd) {
                                if (previousChapter != null && !previousChapter.isEmpty()) {
                                    chapter.copyFrom(previousChapter);
                                    continue;
                                }
                                break;
                            }

                            reverse.clear();
                            int charOffset = segmentStart;

                            while (true) {
                                if (charOffset >= segmentEnd) {
                                    break;
                                }

                                TextLine measured = new TextLine();
                                int charCount = TextMeasurer.countFittingChars(measured, segment.chars, charOffset, segmentEnd - charOffset, contentWidth, letterSpacing, paint);
                                if (charCount <= 0) {
                                    break;
                                }

                                measured.text = segment;
                                measured.start = charOffset;
                                measured.end = charOffset + charCount;
                                measured.height = lineHeight + paragraphSpacing;
                                reverse.add(measured);
                                charOffset = measured.end;
                            }

                            // If measuring stopped before the cursor, the page starts at the
                            // beginning of this segment and the walk ends.
                            if (charOffset < segmentEnd) {
                                chapter.setOffset(0);
                                break;
                            }

                            charOffset = segmentEnd;

                            // 从段落末尾往前填充本页剩余的高度
                            for (int i = reverse.size() - 1; lineOffset <= contentHeight && i >= 0; --i) {
                                TextLine line = reverse.get(i);
                                lineOffset += line.height;
                                if (lineOffset > contentHeight) {
                                    lineOffset -= line.height;
                                    break;
                                }

                                pageLines.add(0, line);
                                charOffset = line.start;
                            }

                            // None of this segment's lines fit, so the page starts at the segment
                            // after it.
                            if (charOffset == segmentEnd) {
                                chapter.copyFrom(chapter.nextPage());
                                break;
                            }

                            // Only the later lines fit, so the page starts in this segment at the
                            // first line taken.
                            if (charOffset > 0) {
                                chapter.setOffset(charOffset);
                                break;
                            }

                            chapter.setOffset(0);
                        }

                        if (previousChapter == null || previousChapter.isEmpty()) {
                            break;
                        }

                        chapter.copyFrom(previousChapter);
                    }

                    slot.lineOffset = contentHeight;
                    slot.charOffset = lineOffset;
                    slot.startMark.copyFrom(chapter);
                    // A title is kept only when the page starts at the start of its text and the
                    // title's height still fits above the lines placed.
                    if (slot.startMark.isAtStart() && lineOffset < contentHeight) {
                        PageDecor title = createTitle(slot);
                        if (title != null && title.getHeight() + lineOffset <= contentHeight) {
                            slot.title = title;
                        }
                    }

                    slot.state = 5;
                }
            }
        }
    }
}
