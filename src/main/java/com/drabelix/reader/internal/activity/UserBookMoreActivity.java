/*
 * Shows in a grid a list of ShelfBook objects handed over through DataHolder under the key "json",
 * and turns a tap on a book into a title search.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.adapter.UserMoreBookAdapter;
import com.drabelix.reader.internal.entity.DataHolder;
import com.drabelix.reader.internal.entity.ShelfBook;

import java.util.ArrayList;
import java.util.List;

public class UserBookMoreActivity extends BaseActivity implements AdapterView.OnItemClickListener, APActionBar.OnActionBarListener {
	private APActionBar actionBar;
	private GridView gridView;
	private UserMoreBookAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getLayoutId(context,
				"activity_user_book_more_layout"));
		
		// The views must exist first, because the adapter created in initViews is the one that
		// receives the books.
		initViews();
		
		// The list comes from the shared DataHolder, not from the intent. When nothing is stored
		// under "json", the grid keeps the empty list the adapter was created with.
		@SuppressWarnings("unchecked")
		List<ShelfBook> list = (List<ShelfBook>)DataHolder.getInstance().retrieve("json");
		
		if(list != null){
			adapter.setBooks(list);
		}
	}
	
	private void initViews(){
		initActionBar();
		
		gridView = (GridView)findViewById(ResourceUtil.getId(context, "book_grid_view"));
		adapter = new UserMoreBookAdapter(context, new ArrayList<ShelfBook>());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
	}
	
	private void initActionBar(){
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context,
				"action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("TA的书架");
		actionBar.setOnActionBarListener(this);
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View view) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap opens the search results screen with the book's title as the query, plus fixed
		// search_type, server_type and show_search extras.
		ShelfBook book = (ShelfBook) adapter.getItem(position);
		Intent intent = new Intent(context, BookSearchResultActivity.class);
		intent.putExtra("key_search", book.getTitle());
		intent.putExtra("search_type", "2");
		intent.putExtra("server_type", 5002);
		intent.putExtra("show_search", true);
		startActivity(intent);
	}
}
