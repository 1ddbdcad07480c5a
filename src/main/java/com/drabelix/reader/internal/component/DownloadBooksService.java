/*
 * Started service that downloads a list of shelf books passed as the "book_list" extra, one after
 * another, on a new background thread for each start. Each book is fetched by a DownloadBookTask
 * run synchronously inside DownloadTask. onDestroy sets the stopped flag, which ends the loop
 * before the next book, and cancels the downloader of the current book.
 */
package com.drabelix.reader.internal.component;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.task.DownloadBookTask;

import java.util.ArrayList;

public class DownloadBooksService extends Service {

	private boolean stopped;
	/**
	 * Holds the task of the latest start; each onStartCommand with books replaces it, and
	 * onDestroy cancels only that one.
	 */
	private DownloadTask downloadTask;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		stopped = true;
		if (downloadTask != null) {
			downloadTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		stopped = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			ArrayList<ShelfBook> books = intent.getParcelableArrayListExtra("book_list");
			// A null intent, a missing extra or an empty list starts nothing.
			if (books != null && books.size() > 0) {
				startDownload(books);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void startDownload(ArrayList<ShelfBook> books) {
		downloadTask = new DownloadTask(this, books);
		new Thread(downloadTask).start();
	}

	class DownloadTask implements Runnable {

		private Context context;
		private ArrayList<ShelfBook> books;
		private DownloadBookTask downloader;

		public DownloadTask(Context context, ArrayList<ShelfBook> books) {
			this.context = context;
			this.books = books;
		}

		public void cancel() {
			if (downloader != null) {
				downloader.cancel();
			}
		}

		@Override
		public void run() {

			LogUtil.d("DownloadBooksService", "DownloadBooksService download start");

			if (books != null) {
				for (int i = 0; i < books.size(); i++) {
					ShelfBook book = books.get(i);
					LogUtil.d("DownloadBooksService", "DownloadBooksService download book: " + book.getBookid());

					// Checked after logging and before each book, so a book in progress runs until
					// its own downloader is cancelled.
					if (stopped) {
						break;
					}

					downloader = new DownloadBookTask(context, book);
					downloader.keepAlive();

					downloader.run();
				}

				LogUtil.d("DownloadBooksService", "DownloadBooksService download end");
			}
		}
	}
}
