/*
 * Lays out the items of a ListAdapter as pages of grids inside a ViewPager and keeps a dot
 * indicator in step with the current page. Each change the adapter reports reruns refreshPages,
 * which reuses ShelfPage objects, rebinds each to its slice of the adapter and rebuilds the
 * pager's view list. Clicks, long clicks and block clicks from a grid are mapped back to adapter
 * positions by finding the page that owns the grid, then forwarded to the listeners set here. With
 * a page size of Integer.MAX_VALUE, a non-empty adapter fits on a single page.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.adapter.BookShelfGridAdapter;
import com.drabelix.reader.internal.adapter.ViewPagerAdapter;
import com.drabelix.reader.internal.entity.StateShelfBook;

import java.util.ArrayList;
import java.util.List;

public class BookShelfPager implements ViewPager.OnPageChangeListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnItemBlockClickListener {
    private Context context;
    private NewViewPager viewPager;
    private CirclePagerIndicator indicator;
    private ViewPagerAdapter pagerAdapter;

    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private OnItemBlockClickListener blockClickListener;

    /**
     * Row and column passed to every page's grid adapter during refresh; -1 in either means no
     * selection is forwarded.
     */
    private int selectedRow = -1;
    private int selectedColumn = -1;

    /**
     * Adapter
     */
    private ListAdapter adapter;
    private ShelfDataObserver dataObserver;

    /**
     * Page Nodes
     */
    private List<ShelfPage> pages;
    private List<View> pageViews;
    // 每页的item数
    private final int itemOnePage = Integer.MAX_VALUE;

    public BookShelfPager(Context context, NewViewPager viewPager, CirclePagerIndicator indicator) {
        this.context = context;
        this.viewPager = viewPager;
        this.indicator = indicator;

        this.viewPager.setOnPageChangeListener(this);
        this.selectedRow = -1;
        this.selectedColumn = -1;

        this.viewPager.setOnNewLayoutListener(new NewViewPager.OnNewLayoutListener() {
            int previousRow = -1;
            int previousColumn = -1;
        });

        pages = new ArrayList<>();
        pageViews = new ArrayList<>();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public void setOnItemBlockClickListener(OnItemBlockClickListener listener) {
        blockClickListener = listener;
    }

    /**
     * Detaches the observer from any previous adapter before attaching the new one, so the old
     * adapter's changes stop triggering refreshes; a null adapter does nothing and leaves the
     * previous adapter and observer in place.
     */
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null && null != this.dataObserver) {
            this.adapter.unregisterDataSetObserver(this.dataObserver);
        }

        if (null != adapter) {
            this.adapter = adapter;
            this.dataObserver = new ShelfDataObserver();
            this.adapter.registerDataSetObserver(this.dataObserver);

            refreshPages();
        }
    }

    private void refreshPages() {
        // On the first call the old count is -1, which never equals the new count, so the
        // ViewPagerAdapter used further down always exists by the time notifyDataSetChanged runs.
        int oldPageNumber = (null == this.pagerAdapter)
                ? -1 : this.pagerAdapter.getCount();
        // Page count is the item count divided by the page size, rounded up: 0 items give 0 pages,
        // 25 items give 1 page because the remainder is positive.
        int newPageNumber = this.adapter.getCount() / this.itemOnePage;
        if ((this.adapter.getCount() % this.itemOnePage) > 0) {
            newPageNumber++;
        }

        // A changed page count swaps in a new view list and pager adapter; when it is unchanged
        // the existing list is cleared and refilled below.
        if (oldPageNumber != newPageNumber) {
            pageViews = new ArrayList<View>();
            pagerAdapter = new ViewPagerAdapter(pageViews);
            this.viewPager.setAdapter(pagerAdapter);
        }

        // Pages are grown or trimmed only at the end, so existing ShelfPage grids and adapters are
        // kept and merely rebound.
        for (int i = this.pages.size(); i < newPageNumber; i++) {
            this.pages.add(new ShelfPage());
        }

        while (this.pages.size() > newPageNumber) {
            this.pages.remove(this.pages.size() - 1);
        }

        for (int i = 0; i < this.pages.size(); i++) {
            this.pages.get(i).gridView.setOnItemClickListener(this);
            this.pages.get(i).gridView.setOnItemLongClickListener(this);
            this.pages.get(i).bookAdapter.setOnItemBlockClickListener(this);

            if (this.selectedRow != -1 && this.selectedColumn != -1) {
                this.pages.get(i).bookAdapter.setSelectedPosition(this.selectedRow, this.selectedColumn);
            }

            this.pages.get(i).bindPage(i);
        }

        // new pages to page views
        this.pageViews.clear();
        for (int i = 0; i < this.pages.size(); i++) {
            this.pageViews.add(this.pages.get(i).gridView);
        }

        this.pagerAdapter.notifyDataSetChanged();

        // 刷新id改变了当前page, 修改一下
        int selectedPage = Math.max(
                Math.min(this.viewPager.getCurrentItem(), this.pageViews.size() - 1),
                0);
        // The clamp above keeps the current item between 0 and the last page: current 3 with 2
        // pages gives 1, and with no pages it gives 0; the pager is moved only when that differs.
        if (selectedPage != this.viewPager.getCurrentItem()) {
            this.viewPager.setCurrentItem(selectedPage);
        }

        /**
         * 更新小圆点
         */
        indicator.setIndicator(pageViews.size(), selectedPage);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps the indicator dot on the page the pager has just settled on.
     */
    @Override
    public void onPageSelected(int position) {
        indicator.setIndicator(pageViews.size(), position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grids are matched by reference to find the page index; the adapter position is the
        // in-page position plus the page offset, and the id passed on is that same position rather
        // than the grid's id.
        for (int i = 0; i < this.pageViews.size(); i++) {
            if (parent == this.pageViews.get(i)) {
                int realPosition = position + i * this.itemOnePage;
                long realId = realPosition;

                if (null != this.itemClickListener) {
                    this.itemClickListener.onItemClick(parent, view, realPosition, realId);
                }

                break;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns false when no long-click listener is set or the grid belongs to no current page.
        boolean retValue = false;

        for (int i = 0; i < this.pageViews.size(); i++) {
            if (parent == this.pageViews.get(i)) {
                int realPosition = position + i * this.itemOnePage;

                long realId = (long) realPosition;

                if (null != this.itemLongClickListener) {
                    retValue = this.itemLongClickListener.onItemLongClick(parent, view, realPosition, realId);
                }

                break;
            }
        }

        return retValue;
    }

    @Override
    public void onItemBlockClick(View parent, View view, int position, int extra) {
        // Same page lookup as item clicks; extra is passed through unchanged.
        for (int i = 0; i < this.pageViews.size(); i++) {
            if (parent == this.pageViews.get(i)) {
                int realPosition = position + i * this.itemOnePage;

                if (null != this.blockClickListener) {
                    this.blockClickListener.onItemBlockClick(parent, view, realPosition, extra);
                }

                break;
            }
        }
    }

    class ShelfDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            BookShelfPager.this.refreshPages();
        }

        @Override
        public void onInvalidated() {
            BookShelfPager.this.refreshPages();
        }
    }

    /**
     * One page: a grid with its own book list and adapter, where the list is refilled in place on
     * each bind.
     */
    class ShelfPage {
        GridView gridView = null;
        BookShelfGridAdapter bookAdapter = null;
        List<StateShelfBook> books = null;

        int pageIndex= 0;

        public ShelfPage() {
            this.gridView =(GridView)LayoutInflater.from(BookShelfPager.this.context)
                    .inflate(ResourceUtil.getLayoutId(BookShelfPager.this.context, "include_page_book_shelf"), null);

            this.books = new ArrayList<StateShelfBook>();
            this.bookAdapter = new BookShelfGridAdapter(BookShelfPager.this.context, this.books);
            this.bookAdapter.setParentView(this.gridView);
            this.gridView.setAdapter(this.bookAdapter);
        }

        /**
         * Copies up to one page of items, starting at page times page size, from the shelf
         * adapter; each item must be a StateShelfBook or the cast throws. Page 0 of a 25-item
         * adapter takes items 0 to 24.
         */
        public void bindPage(int page) {
            this.pageIndex = page;

            this.books.clear();
            if (null != BookShelfPager.this.adapter) {
                int counter = 0;
                for (int i = this.pageIndex * BookShelfPager.this.itemOnePage;
                        i < BookShelfPager.this.adapter.getCount() && counter < BookShelfPager.this.itemOnePage;
                        i++, counter++) {
                    StateShelfBook book = (StateShelfBook) BookShelfPager.this.adapter.getItem(i);
                    this.books.add(book);
                }
            }

            this.bookAdapter.notifyDataSetChanged();
        }
    }
}
