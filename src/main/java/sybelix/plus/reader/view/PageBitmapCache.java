/*
 * Holds at most two page bitmaps, each tagged with the PageIndex it was rendered for, so a turn
 * animation can draw the current page and one neighbour without rendering again. getBitmap returns
 * a tagged bitmap when one matches. Otherwise it picks a slot, allocates an RGB_565 bitmap of the
 * stored size if the slot is empty, and redraws it through the page context's decoration and
 * model. resize drops everything, clear drops only the tags, and shiftPages relabels the tags
 * after a committed turn.
 */
package sybelix.plus.reader.view;

import android.graphics.Bitmap;

import sybelix.plus.reader.Page.PageIndex;
import sybelix.plus.reader.PageEvent;

/**
 * 翻页效果需要的bitmap缓存，实际只保存两个Bitmap
 */
public class PageBitmapCache {
    /**
     * Parallel to pageIndexes: bitmaps[i] holds the rendering for pageIndexes[i].
     */
    private final Bitmap[] bitmaps;
    private final PageIndex[] pageIndexes;
    private int width;
    private int height;
    protected PageEvent pageContext;

    public PageBitmapCache(PageEvent pageContext) {
        this.bitmaps = new Bitmap[2];
        this.pageIndexes = new PageIndex[2];
        this.pageContext = pageContext;
    }

    /* 尺寸变化时，清空bitmap */
    public void resize(int width, int height) {
        // An unchanged size keeps the cached bitmaps; any change discards them, since every bitmap
        // is allocated at width by height.
        if ((this.width == width) && (this.height == height)) {
            return;
        }
        this.width = width;
        this.height = height;
        for (int i = 0; i < 2; i++) {
            bitmaps[i] = null;
            pageIndexes[i] = null;
        }

        /* 内存回收 */
        System.gc();
        System.gc();
        System.gc();
    }

    Bitmap getBitmap(PageIndex index) {
        for (int i = 0; i < 2; i++) {
            if (index == pageIndexes[i]) {
                return bitmaps[i];
            }
        }

        final int slot = findSlot(index);
        pageIndexes[slot] = index;
        if (bitmaps[slot] == null) {
            try {
                bitmaps[slot] = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError e) {
                System.gc();
                System.gc();
                bitmaps[slot] = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            }
        }
        if (bitmaps[slot] != null) {
            pageContext.decoration.decorate(bitmaps[slot]);
            if (pageContext != null && pageContext.getModel() != null) {
                pageContext.getModel().drawPage(pageContext.decoration, index);
            }
        }
        return bitmaps[slot];
    }

    /**
     * An untagged slot wins; otherwise the first slot not tagged current is reused, so the
     * on-screen page is not evicted.
     */
    private int findSlot(PageIndex pageIndex) {
        for (int i = 0; i < 2; i++) {
            if (pageIndexes[i] == null) {
                return i;
            }
        }
        for (int j = 0; j < 2; j++) {
            if (pageIndexes[j] != PageIndex.current) {
                return j;
            }
        }
        throw new RuntimeException("That's impossible");
    }

    /* 页码索引的清空 */
    void clear() {
        for (int i = 0; i < 2; i++) {
            pageIndexes[i] = null;
        }
    }

    /* 这个方法，在页码索引全部清空时，不会有任何作用 */
    void shiftPages(boolean forward) {
        // Forward replaces each tag with getPrevious() and backward with getNext(), so bitmaps
        // already drawn are relabeled instead of redrawn; untagged slots stay untagged.
        for (int i = 0; i < 2; i++) {
            if (pageIndexes[i] != null) {
                pageIndexes[i] = forward ?
                        pageIndexes[i].getPrevious() : pageIndexes[i].getNext();
            }
        }
    }
}
