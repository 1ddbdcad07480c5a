/*
 * Binds a list of AskBookInfo requests to rows that show the book name, author, a coin label and a
 * status label, and turns the book name into a link whose action depends on the request status.
 * getView reuses rows through a view holder. It stores each row's AskBookInfo as the tag of its
 * name view, with the adapter itself as the one shared click listener. onClick reads that tag
 * back: status 2 opens a detail screen built from the request's fields, status 3 opens a search
 * for the book name, and any other status does nothing.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.activity.BookSearchResultActivity;
import com.drabelix.reader.internal.activity.NewBookDetailActivity;
import com.drabelix.reader.internal.entity.AskBookInfo;
import com.drabelix.reader.internal.json.entity.StoreBook;

import java.util.List;

public class AskBookAdapter extends BaseAdapter implements View.OnClickListener{
    private Context context;
    private LayoutInflater inflater;
    /**
     * The list is held by reference and there is no setter, so callers who change it must call
     * notifyDataSetChanged themselves.
     */
    private List<AskBookInfo> askBooks;

    public AskBookAdapter(Context context, List<AskBookInfo> askBooks) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.askBooks = askBooks;
    }

    @Override
    public int getCount() {
        return askBooks.size();
    }

    @Override
    public Object getItem(int position) {
        return askBooks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AskBookViewHolder holder;

        // A new row is inflated and its child views are looked up only once. A recycled row takes
        // the same holder back from its view tag.
        if(convertView == null) {
            holder = new AskBookViewHolder();
            convertView = inflater.inflate(ResourceUtil.getLayoutId(this.context, "ask_book_list_item_layout"), null);
            holder.bookName = (TextView) convertView.findViewById(ResourceUtil.getId(this.context, "book_name"));
            holder.bookAuthor = (TextView) convertView.findViewById(ResourceUtil.getId(this.context, "book_author"));
            holder.statusView = (TextView) convertView.findViewById(ResourceUtil.getId(this.context, "status_view"));
            holder.coinView = (TextView) convertView.findViewById(ResourceUtil.getId(this.context, "coin_view"));
            holder.line = convertView.findViewById(ResourceUtil.getId(this.context, "line"));
            convertView.setTag(holder);
        } else {
            holder = (AskBookViewHolder) convertView.getTag();
        }
        AskBookInfo info = askBooks.get(position);
        // Only the first row hides its line view and every later row shows it. Both branches run
        // so that a recycled view never keeps the wrong visibility.
        if (position == 0) {
            holder.line.setVisibility(View.GONE);
        } else {
            holder.line.setVisibility(View.VISIBLE);
        }
        holder.bookName.setText(info.getBookName());
        holder.bookAuthor.setText(info.getAuthor());
        // The coin label shows only for a positive coin value on a request whose status is not 3.
        // For example, coin 5 with status 1 fills the ask_book_coin format with "5", while coin 5
        // with status 3, or coin 0, clears the label.
        if (info.getCoin() > 0 && info.getStatus() != 3) {
            holder.coinView.setText(context.getString(ResourceUtil.getStringId(context, "ask_book_coin"), "" + info.getCoin()));
        } else {
            holder.coinView.setText("");
        }

        switch (info.getStatus()) {
            case 1:
                holder.bookName.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "black_02")));
                // setFlags(0) drops the underline that a recycled status 2 or 3 row may have set.
                // It also clears anti-aliasing, which is why setAntiAlias(true) follows.
                holder.bookName.getPaint().setFlags(0);

                holder.statusView.setText("求蜀寻找中");
                holder.bookName.getPaint().setAntiAlias(true);
                break;
            case 2:
                holder.bookName.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "nick_name_blue")));
                holder.statusView.setText("求成");
                // Replacing all paint flags with the underline alone also removes anti-aliasing,
                // so it is turned back on right after.
                holder.bookName.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                holder.bookName.getPaint().setAntiAlias(true);
                break;
            case 3:
                holder.bookName.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(context, "nick_name_blue")));
                holder.statusView.setText("失败");
                holder.bookName.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                holder.bookName.getPaint().setAntiAlias(true);
                break;
        }
        // The row's data rides on the name view's tag, so the single listener can tell rows apart
        // without a position.
        holder.bookName.setTag(info);
        holder.bookName.setOnClickListener(this);
        return convertView;
    }

    // 查看书籍
    @Override
    public void onClick(View v) {
       // The id check makes sure only name views, whose tags hold an AskBookInfo, reach the cast
       // below.
       if (v.getId()== ResourceUtil.getId(context, "book_name")) {
           if (v.getTag() != null) {
               AskBookInfo info = (AskBookInfo) v.getTag();
               if (info != null && info.getStatus() == 2) {
                   // 打开书籍详情
                   StoreBook storeBook = new StoreBook();
                   // The detail screen receives a StoreBook filled field by field from the
                   // request, with servertag set to "server", under the store_book extra.
                   storeBook.setBookid(info.getBookId());
                   storeBook.setImage(info.getCoverUrl());
                   storeBook.setAuthor(info.getAuthor());
                   storeBook.setWordcount(info.getWords());
                   storeBook.setDescription(info.getIntro());
                   storeBook.setTitle(info.getBookName());
                   storeBook.setServertag("server");
                   Intent intent = new Intent(context, NewBookDetailActivity.class);
                   intent.putExtra("store_book", storeBook);
                   context.startActivity(intent);
               } else if (info.getStatus() == 3) {
                   // 搜索书籍
                   Intent intent = new Intent(context, BookSearchResultActivity.class);
                   // The search screen gets the book name as the key_search extra and "0" as
                   // search_type.
                   intent.putExtra("key_search", info.getBookName());
                   intent.putExtra("search_type", "0");
                   context.startActivity(intent);
               }

           }
       }
    }


    class AskBookViewHolder {

        TextView bookName;
        TextView bookAuthor;
        // 1 求蜀寻找中
        // 2 求成 查看书籍
        // 3 失败 搜搜书籍
        TextView statusView;
        TextView coinView;
        View line;
    }
}
