/*
 * Lists a book's chapters in a catalog, marking the current chapter and labelling chapters that
 * already have cached content. The cache labels come from a map that updateChapterStates rebuilds.
 * Each row looks up that map under two keys: an MD5 of the chapter title and id, then the bare
 * chapter id. Callers set selectedPosition and nightMode directly; getView reads them on every
 * bind, and night-mode colors are applied last, over the selection colors.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.reader.book.BookCatalogItem;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.util.HashMap;
import java.util.List;

import sybelix.plus.reader.db.ChapterState;

public class BookCatalogAdapter extends BaseAdapter {

    protected Context context;
    private LayoutInflater inflater;
    private List<BookCatalogItem> catalogItems;
    /**
     * Keyed by ChapterState.chapterId; it holds only states with a non-null id and positive
     * contentLength.
     */
    private HashMap<String, ChapterState> chapterStates;

    /**
     * -1 means no row is marked as the current chapter.
     */
    public int selectedPosition;
    public boolean nightMode;

    public BookCatalogAdapter(Context context, List<BookCatalogItem> catalogItems) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.catalogItems = catalogItems;
        this.chapterStates = new HashMap<String, ChapterState>();
        this.selectedPosition = -1;
        this.nightMode = false;
    }

    /**
     * Rebuilds the cache map from scratch, so chapters left out of the new list lose their label.
     * When two states share an id, the later one replaces the earlier. A null list simply empties
     * the map before the list is redrawn.
     */
    public void updateChapterStates(List<ChapterState> chapterStates) {
        this.chapterStates.clear();
        if (chapterStates != null) {
            for (ChapterState chapterState : chapterStates) {
                if (chapterState.chapterId != null && chapterState.contentLength > 0) {
                    this.chapterStates.put(chapterState.chapterId, chapterState);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only stores the index; the list is not redrawn until the caller refreshes it.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        // A null chapter list is treated as empty.
        return catalogItems != null ? catalogItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return catalogItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookCatalogItem item = (BookCatalogItem) getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_list_book_catalog"), parent, false);
        }

        //当前章节指示
        View viewIndicator = convertView.findViewById(ResourceUtil.getId(context, "view_indicator"));
        // Both branches set the background and indicator, because a recycled row may come from the
        // selected position.
        if (selectedPosition == position) {
            convertView.setBackgroundColor(0xffeeeeee);
            viewIndicator.setVisibility(View.VISIBLE);
        } else {
            convertView.setBackgroundColor(0xffffffff);
            viewIndicator.setVisibility(View.INVISIBLE);
        }

        //目录标题
        TextView titleView = (TextView) convertView.findViewById(ResourceUtil.getId(context, "title"));
        titleView.setText(item.getChapterTitle());

        //缓存状态
        TextView textViewState = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_view_state"));
        // Stored state ids may be either the MD5 form or the plain chapter id, so the MD5 key is
        // tried first and the raw id is the fallback.
        String chapterMd5 = ReaderHelper.computeChapterMd5(item.getChapterTitle(), item.getChapterId());
        ChapterState chapterState = chapterStates.get(chapterMd5);
        if (chapterState != null && chapterState.contentLength > 0) {
            textViewState.setText("已缓存");
        } else {
            chapterState = chapterStates.get(item.getChapterId());
            if (chapterState != null && chapterState.contentLength > 0) {
                textViewState.setText("已缓存");
            } else {
                // Cleared explicitly so a recycled row does not keep another chapter's cached
                // label.
                textViewState.setText(null);
            }
        }
        //夜间模式处理
        if (nightMode) {
            convertView.setBackgroundColor(context.getResources().getColor(ResourceUtil.getColorId(context, "night_bg")));
            titleView.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "night_text_first")));
            textViewState.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "night_text_first")));
        }
        return convertView;
    }

}
