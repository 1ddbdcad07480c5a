package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;

import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.server.InitializeService;

import java.util.List;

/**
 * The app's start: starts the SDK set-up service, then opens the guide pages on the first run of
 * this version, else the tabs, on the shelf when it holds books (the store otherwise).
 */
public class SplashActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent init = new Intent(this, InitializeService.class);
		init.setAction("com.wanshua.service.action.INIT");
		startService(init);

		Intent intent;
		if (PreferenceStore.isAppFirstLogin(this)) {
			intent = new Intent(this, WelcomeActivity.class);
		} else {
			intent = new Intent(this, TabHostActivity.class);
			List<ShelfBook> books = BookshelfDao.getInstance(this).getAllBooks();
			if (books != null && books.size() > 0) {
				intent.putExtra("todo", "todo_book_shelf");
			}
		}
		startActivity(intent);
		finish();
	}
}
