/*
 * Adapts store books to an adapter view, each item a cover image and a title. getView reuses a
 * recycled item view when given one and looks up its two child views by resource name on every
 * bind, with no holder caching.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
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

public class StoreBookAdapter extends BaseAdapter {
    protected Context context;
    private List<StoreBook> books;
    private LayoutInflater inflater;

    public StoreBookAdapter(Context context,List<StoreBook> books) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.books=books;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view requests no items.
        return books!=null?books.size():0;
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        StoreBook currentItem = (StoreBook)getItem(position);
        View storeItemView;

        if (convertView == null) {
            storeItemView = inflater.inflate(ResourceUtil.getLayoutId(context, "item_gallery_store_book"), null);
        } else {
            storeItemView = convertView;
        }

        ImageView imageView = (ImageView) storeItemView.findViewById(ResourceUtil.getId(context, "image_cover"));
        // Clears any cover left from the view's previous item before Picasso loads the new one.
        imageView.setImageBitmap(null);
        Picasso.with(context).load(currentItem.getImage()).into(imageView);

        // Looked up again on each bind because no holder is stored in the view's tag.
        TextView textView = (TextView)storeItemView.findViewById(ResourceUtil.getId(context, "title"));
        textView.setText(currentItem.getTitle());

        return storeItemView;
    }
}
