/*
 * Binds a list of StateShelfBook entries to bookshelf grid cells, where each entry is either a
 * book or an "add book" cell. getView inflates the cell layout when it gets no recycled view and
 * may force the cell width from the size given to setItemSize. It then resets and fills the cover,
 * title, tags and status strip from the entry's type, edit mode and download state. A click on a
 * view tagged with an ItemTag is passed to the block click listener, together with the view given
 * to setParentView.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlemex.adapter.ItemTag;
import com.lanlemex.adapter.OnItemBlockClickListener;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.entity.StateShelfBook;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BookShelfGridAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;

    protected Context context;

    private List<StateShelfBook> books;

    private OnItemBlockClickListener itemBlockClickListener;

    private View parentView;

    /**
     * Requested item size. A value of -1 in either field means no size has been set, and getView
     * then leaves the cell's layout params alone.
     */
    protected int itemWidth;
    protected int itemHeight;

    /**
     * Reset to -1 by the constructor, and by setItemSize whenever the requested size changes.
     */
    protected int cachedWidth;
    protected int cachedHeight;

    public BookShelfGridAdapter(Context context, List<StateShelfBook> books) {
        this.context = context;
        this.books = books;
        inflater = LayoutInflater.from(context);
        itemWidth = -1;
        itemHeight = -1;
        cachedWidth = -1;
        cachedHeight = -1;
    }

    public void setOnItemBlockClickListener(OnItemBlockClickListener listener) {
        itemBlockClickListener = listener;
    }

    /**
     * The fields change only when the width or height differs, so repeated calls with the same
     * size keep the cached values.
     */
    public void setItemSize(int w, int h) {
        if (itemWidth != w || itemHeight != h) {
            itemWidth = w;
            itemHeight = h;
            cachedWidth = -1;
            cachedHeight = -1;
        }
    }

    /**
     * The stored view is passed as the first argument to onItemBlockClick; until this is called,
     * that argument is null.
     */
    public void setParentView(View view) {
        parentView = view;
    }

    /**
     * The pager's selected cell; the grid marks no cell as selected.
     */
    public void setSelectedPosition(int row, int column) {
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows no cells.
        return books != null ? books.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return position < books.size() ? books.get(position) : Integer.valueOf(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // No view holder is kept, so every call looks up each child view again by its resource
            // name.
            view = inflater.inflate(ResourceUtil.getLayoutId(context, "item_grid_shelf_book"), null);
        }
        view.findViewById(ResourceUtil.getId(context, "layout_cover"));
        ImageView coverView = (ImageView) view.findViewById(ResourceUtil.getId(context, "image_cover"));
        ImageView addView = (ImageView)view.findViewById(ResourceUtil.getId(context, "image_add"));
        TextView titleView = (TextView) view.findViewById(ResourceUtil.getId(context, "title"));
        LinearLayout stateLayout = (LinearLayout) view.findViewById(ResourceUtil.getId(context, "layout_state"));
        TextView unreadCountView = (TextView) view.findViewById(ResourceUtil.getId(context, "text_unread_count"));
        TextView updateCountView = (TextView) view.findViewById(ResourceUtil.getId(context, "text_update_count"));
        TextView percentView = (TextView)view.findViewById(ResourceUtil.getId(context, "text_percent"));
        ProgressBar progressBar = (ProgressBar)view.findViewById(ResourceUtil.getId(context, "progress_percent"));
        LinearLayout tagLayout = (LinearLayout) view.findViewById(ResourceUtil.getId(context, "layout_tag"));
        TextView newTagView = (TextView) view.findViewById(ResourceUtil.getId(context, "tag_new"));
        TextView topTagView = (TextView) view.findViewById(ResourceUtil.getId(context, "tag_top"));
        TextView rightTextView = (TextView) view.findViewById(ResourceUtil.getId(context, "right_text"));
        ImageView hideImageView = (ImageView)view.findViewById(ResourceUtil.getId(context, "book_hide_image"));
        // The cell width is a third of itemWidth, so 900 gives cells 300 wide, and the height
        // always wraps its content. Both sizes must be set, although only the width is used.
        if (itemWidth != -1 && itemHeight != -1) {
            int w = itemWidth / 3;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // A freshly inflated view with no parent has no layout params yet, so grid-style
            // params are created here.
            if (params == null) {
                params = new AbsListView.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.width = w;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(params);
        }
        StateShelfBook object = (StateShelfBook) getItem(position);
        // 书籍
        if (StateShelfBook.TYPE_BOOK == object.type) {
            ShelfBook shelfBook = object.shelfBook;
            // These resets run on every bind because a recycled cell may still show the state of
            // the entry it held before.
            coverView.setVisibility(View.VISIBLE);
            addView.setVisibility(View.INVISIBLE);
            stateLayout.setVisibility(View.INVISIBLE);
            tagLayout.setVisibility(View.INVISIBLE);
            // Clearing the bitmap first stops a recycled cell from showing the old cover while
            // Picasso loads the new one.
            coverView.setImageBitmap(null);
            Picasso.with(context).load(shelfBook.getImage()).into(coverView);
            titleView.setText(shelfBook.getTitle());

            // A hide value of 1 shows the hidden-book marker; any other value removes the marker
            // from the layout.
            if (1 == shelfBook.getHide()) {
                hideImageView.setVisibility(View.VISIBLE);
            } else {
                hideImageView.setVisibility(View.GONE);
            }
            // In edit mode the status strip stays hidden, and the tag strip keeps the hidden state
            // set above.
            if (object.isInEditMode) {
                stateLayout.setVisibility(View.INVISIBLE);
            } else
                // 更新数量与未读数量可共存
            if (object.state == StateShelfBook.STATE_NORMAL) {
                stateLayout.setVisibility(View.INVISIBLE);
                boolean onTop = false;
                if (null != object.bookOrder) {
                    onTop = object.bookOrder.isOnTop();
                }
                // The tag strip appears only when the book has new content or is pinned to the
                // top; each tag inside it is then shown or removed on its own.
                if (object.shelfBook.getHasnew() || onTop) {
                    tagLayout.setVisibility(View.VISIBLE);
                    if (object.shelfBook.getHasnew()) {
                        newTagView.setVisibility(View.VISIBLE);
                    } else {
                        newTagView.setVisibility(View.GONE);
                    }
                    if (onTop) {
                        topTagView.setVisibility(View.VISIBLE);
                    } else {
                        topTagView.setVisibility(View.GONE);
                    }
                }
                // needShow becomes true if either count label gets filled, and the status strip is
                // shown only in that case.
                boolean needShow = false;
                String updateCount = object.newChapterCount;
                // An empty count or the string "0" hides the update label; otherwise a count such
                // as "3" is shown as the recent-update text for 3 chapters.
                if (!TextUtils.isEmpty(updateCount)
                        && !"0".equals(updateCount)) {
                    needShow = true;
                    updateCountView.setVisibility(View.VISIBLE);
                    updateCountView.setText("最近更新: " + updateCount + "章");
                } else {
                    updateCountView.setVisibility(View.GONE);
                }

                String latestChapterTitle = object.shelfBook
                        .getLastChapterTitle();
                // The unread label needs a book that is not local, a known latest chapter title,
                // and a remaining count that is neither empty nor "0"; for example, "12" is shown
                // as 12 unread chapters.
                String unreadCount = object.shelfBook.getChapterCountRemain();
                // 本地章节不显示未读标签
                if (!shelfBook.getIsnative()
                        && !TextUtils.isEmpty(latestChapterTitle)
                        && !TextUtils.isEmpty(unreadCount)
                        && !"0".equals(unreadCount)) {
                    needShow = true;
                    unreadCountView.setVisibility(View.VISIBLE);
                    unreadCountView.setText(unreadCount + "章未读");
                } else {
                    unreadCountView.setVisibility(View.GONE);
                }
                // When a count is shown, the download percent and progress bar are removed so that
                // only the counts fill the strip.
                if (needShow) {
                    stateLayout.setVisibility(View.VISIBLE);
                    percentView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            } else if (object.state == StateShelfBook.STATE_LOADING) {
                stateLayout.setVisibility(View.VISIBLE);
                updateCountView.setVisibility(View.GONE);
                unreadCountView.setVisibility(View.GONE);
                percentView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // percent drives both the label and the bar: 45 shows "45%" and sets the progress
                // to 45.
                percentView.setText(object.percent + "%");
                progressBar.setProgress(object.percent);
            } else if (object.state == StateShelfBook.STATE_WAITING_FOR_LOADING) {
                stateLayout.setVisibility(View.VISIBLE);
                updateCountView.setVisibility(View.GONE);
                unreadCountView.setVisibility(View.GONE);
                percentView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // An entry waiting to download shows a waiting label and an empty bar.
                percentView.setText("等待下载");
                progressBar.setProgress(0);
            } else {
                // Any other state leaves the status strip hidden.
                stateLayout.setVisibility(View.INVISIBLE);
            }
        }
        // "添加书籍"项
        else {
            // The add-book cell shows the add icon in place of the cover and has a blank title.
            addView.setVisibility(View.VISIBLE);
            coverView.setVisibility(View.INVISIBLE);
            stateLayout.setVisibility(View.INVISIBLE);
            tagLayout.setVisibility(View.INVISIBLE);
            titleView.setText("");
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // A callback happens only when the tag is an ItemTag and a listener is set; the tag
        // supplies the position and the block id.
        final Object tag = view.getTag();
        if (tag != null && tag instanceof ItemTag
                && itemBlockClickListener != null) {
            itemBlockClickListener.onItemBlockClick(parentView, view,
                    ((ItemTag) tag).position, ((ItemTag) tag).blockId);
        }
    }
}
