/*
 * Fills book-store list rows with the cover, title, completion status, author, word count and
 * description. The status text depends on where the book comes from: local books use the finish
 * flag, foreign books are handled per server tag, and any unknown tag shows nothing. Word counts
 * above ten thousand are shortened to whole units of 万.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * ListView Adapter for book
 *
 */
public class StoreBookAdapter3 extends BaseAdapter {

	private LayoutInflater inflater;
	protected Context context;

	private List<StoreBook> books;

	public StoreBookAdapter3(Context context, List<StoreBook> books) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.books = books;
	}

	public int getCount() {
		return books != null ? books.size() : 0;
	}

	public Object getItem(int position) {
		return books.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		StoreBook book = (StoreBook) getItem(position);
		
		// There is no holder, so each call looks up the child views again, which works for rows
		// recycled from any earlier position.
		if (view == null) {
			view = inflater.inflate(ResourceUtil.getLayoutId(context,"item_list_store_book"), null);
		}

		ImageView coverImageView = (ImageView) view.findViewById(ResourceUtil.getId(context,"image_cover"));
		// Clearing the cover first keeps a recycled row from showing the previous book's image
		// while the new one loads.
		coverImageView.setImageDrawable(null);
		Picasso.with(context).load(book.getImage()).into(coverImageView);

		((TextView) view.findViewById(ResourceUtil.getId(context,"text_title"))).setText(book.getTitle());

		TextView statusTextView = (TextView) view.findViewById(ResourceUtil.getId(context,"text_finish_flag"));
		// 根据书籍来源显示不同内容
		if (!book.isForeignServer()) {// 本地书籍
			// Only "1" counts as finished; any other flag, null included, is shown as serialising.
			if ("1".equals(book.getFinishflag())) {
				statusTextView.setText("[已完结]");
			} else {
				statusTextView.setText("[连载中]");
			}

		} else {// 外部书籍
			// For this tag the server's own status text is shown in brackets. For the next tag
			// only "1" and "0" give a label, and any other flag leaves the status empty.
			if ("baidu".equals(book.getServertag())) {
				if(!TextUtils.isEmpty(book.getStatus())) {
					statusTextView.setText("[" + book.getStatus() + "]");
				} else {
					statusTextView.setText("");
				}
			} else if ("sougou".equals(book.getServertag())) {
				if ("1".equals(book.getFinishflag())) {
					statusTextView.setText("[已完结]");
				} else if ("0".equals(book.getFinishflag())){
					statusTextView.setText("[连载中]");
				} else {
					statusTextView.setText("");
				}
			} else {
				statusTextView.setText("");
			}
		}


		((TextView) view.findViewById(ResourceUtil.getId(context,"text_author"))).setText(book.getAuthor());
		
		TextView wordCountView = (TextView) view.findViewById(ResourceUtil.getId(context,"text_word_count"));
		String bookWordCount = book.getWordcount();
		if (!TextUtils.isEmpty(bookWordCount)) {
			try {
				long count = Long.parseLong(bookWordCount);
				// Integer division truncates, so 123456 becomes "12万"; exactly 10000 is not above
				// the limit and stays "10000".
				if (count > 10000) {
					bookWordCount = Long.toString(count / 10000) + "万";
				}
			} catch (NumberFormatException e) {
				// Non-numeric text is shown as the server sent it.
			}
		}
		// With no value the view is cleared, so a recycled row does not keep the previous book's
		// count.
		if (!TextUtils.isEmpty(bookWordCount)) {
			wordCountView.setText("字数: " + bookWordCount);
		} else {
			wordCountView.setText(null);
		}
		((TextView) view.findViewById(ResourceUtil.getId(context,"text_description"))).setText(book.getDescription());

		return view;
	}



}
