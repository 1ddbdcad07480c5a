/*
 * Launch screen with no layout of its own. It starts the initialisation service, picks the next
 * screen from the first-run flag and the shelf contents, and finishes at once.
 */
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
 * this version, else the tabs, on the shelf when it holds books (the store otherwise). The next
 * screens are named, not linked, so that the start is built apart from them.
 */
public class SplashActivity extends BaseActivity {

	/**
	 * These targets are class-name strings, so renaming those classes is not caught at compile
	 * time.
	 */
	private static final String WELCOME = "com.drabelix.reader.internal.activity.WelcomeActivity";
	private static final String TAB_HOST = "com.drabelix.reader.internal.activity.TabHostActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent init = new Intent(this, InitializeService.class);
		init.setAction("com.wanshua.service.action.INIT");
		startService(init);

		Intent intent = new Intent();
		if (PreferenceStore.isAppFirstLogin(this)) {
			intent.setClassName(this, WELCOME);
		} else {
			intent.setClassName(this, TAB_HOST);
			List<ShelfBook> books = BookshelfDao.getInstance(this).getAllBooks();
			if (books != null && books.size() > 0) {
				intent.putExtra("todo", "todo_book_shelf");
			}
		}
		startActivity(intent);
		// Finishing right after startActivity removes the splash from the back stack, so pressing
		// back on the next screen does not return here.
		finish();
	}
}
