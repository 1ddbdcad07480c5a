/*
 * Lists the sources of one shelf book from a table-of-contents summary request and returns the
 * chosen source id to the caller. onCreate binds the views to the "item" ShelfBook. onResume,
 * refresh and reload call searchBooks, which fetches and parses on a worker thread and posts the
 * list to showSearchResult on the UI thread. The adapter may put an automatic-choice row at the
 * top, and onItemClick maps that row to an empty "md" result.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.adapter.ZhuiShuBranchAdapter;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.ZhuiShuBook;
import com.drabelix.reader.internal.util.ReaderHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class BookServerBranchZhuiShuActivity extends BaseActivity
    implements
      AdapterView.OnItemClickListener,
      APActionBar.OnActionBarListener,
      ContentWidget.OnContentListener,
      PTRListView.OnRefreshListener {

  private APActionBar        actionBar;
  private ContentWidget      contentWidget;
  private PTRListView        listView;
  /**
   * Book whose id builds the query and whose bookmd marks the current row. A missing extra
   * finishes the activity in onCreate.
   */
  private ShelfBook          shelfBook;
  /**
   * Shared with the adapter and refilled in place, so the adapter always reads the current
   * results.
   */
  private List<ZhuiShuBook>  books;
  private ZhuiShuBranchAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(ResourceUtil.getLayoutId(context, "activity_book_server_branch"));

    Intent intent = getIntent();
    if (intent != null) {
      shelfBook = intent.getParcelableExtra("item");

    }
    if (shelfBook == null) {
      finish();
      return;
    }
    initActionBar();

    contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
    listView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));

    contentWidget.setOnContentListener(this);

    books = new ArrayList<ZhuiShuBook>();

    adapter = new ZhuiShuBranchAdapter(this, books);

    listView.setAdapter(adapter);
    listView.setOnRefreshListener(this);
    listView.setOnItemClickListener(this);
    listView.setEnableRefresh(true);
  }

  private void initActionBar() {
    actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle("换源");
    actionBar.setOnActionBarListener(this);
  }
  
  @Override
  public void onResume(boolean resume) {
    if (resume) {
      if (APUtil.isNetConnected(this)) {
        contentWidget.showLoading();
        searchBooks();
      }
      else {
        contentWidget.showEmpty();
        APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
      }
    }
  }

  /**
   * Every call starts a separate thread, so overlapping refreshes each post their own result, and
   * the last one to finish wins.
   */
  private void searchBooks() {
    Thread task = new Thread(new Runnable() {

      @Override
      public void run() {

        List<ZhuiShuBook> zhuishus = null;

        try {
          // Only the book id goes into the query, URL-encoded. A null id makes encode throw, and
          // the catch below logs it.
          String url = String
              .format(
                  "http://api.zhuishushenqi.com/toc?view=summary&book=%s",
                  URLEncoder.encode(shelfBook.getBookid()));
          LogUtil.i("sougou url: " + url);

          String json = HttpHunter.get(url);

          if (json != null) {
            zhuishus = ReaderHelper.parseJsonList(json, ZhuiShuBook.class);
            
            // Drop the first source that belongs to zhuishu itself
            if (zhuishus != null ) {
              // Only the first matching entry is removed, and the loop then stops so that no later
              // index is read after the shift. With sources [a, zhuishu-x, b], index 1 is removed
              // and the list becomes [a, b].
              for (int i = 0; i < zhuishus.size(); i++) {
                ZhuiShuBook z = zhuishus.get(i);
                if (z.getSource() != null && z.getSource().contains("zhuishu")) {
                  zhuishus.remove(i);
                  break;
                }
              }
            }
          }
        }
        catch (Exception e) {
          // A failed request or parse leaves zhuishus null, or holding whatever was assigned
          // before the failure, and showSearchResult shows the empty state for null.
          LogUtil.x(e);
        }

        // Results are not posted while the activity is finishing.
        if (!isFinishing()) {
          final List<ZhuiShuBook> result = zhuishus;
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              showSearchResult(result);
            }
          });
        }
      }
    });

    task.start();
  }

  private void showSearchResult(List<ZhuiShuBook> result) {

    listView.notifyRefreshComplete();
    listView.notifyMoreComplete();

    if (result != null) {
      contentWidget.showContent();
      books.clear();
      books.addAll(result);
      // The selection compares the book's bookmd, not bookmdUsed, with each entry's _id, and -1
      // marks no selected row.
      int selectedIndex = -1;
      for (int i = 0; i < books.size(); i++) {
        ZhuiShuBook b = books.get(i);
        if (shelfBook.getBookmd() != null && shelfBook.getBookmd().equals(b.get_id())) {
          selectedIndex = i;
          break;
        }
      }
      adapter.setSelectedIndex(selectedIndex);
      adapter.notifyDataSetChanged();
    }
    else {
      // Only a null list reaches this branch; an empty list still shows content.
      contentWidget.showEmpty();
      APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
    }

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    
    boolean isAutoMatch = false;

    // When shown, the first row is the automatic source choice
    if (adapter.isAutoItemShown()) {

      // When the automatic row is shown, every other row sits one place lower, so row 3 maps to
      // books index 2.
      if (position != 0) {
        position -= 1;
      }
      else {
        isAutoMatch = true;
      }
    }
    Intent intent = new Intent();
    
    if (isAutoMatch) {
      // The automatic row returns an empty md string instead of a source id.
      intent.putExtra("md", "");
    }
    else if (position >= 0 && position < books.size()) {
      ZhuiShuBook b = books.get(position);
      intent.putExtra("md", b.get_id());
    }
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onActionUp(APActionBar actionBar) {
    finish();
  }

  @Override
  public void onAction(APActionBar actionBar, int id, View view) {

  }

  @Override
  public void onAsyncTaskFinish(String tag, Object data) {

  }

  @Override
  public void onPTRRefresh() {
    if (APUtil.isNetConnected(this)) {
      searchBooks();
    }
    else {
      listView.notifyRefreshComplete();
      APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
    }
  }

  @Override
  public void onPTRMore() {
    // Nothing more is loaded here; both branches just end the load-more indicator, and the offline
    // branch also shows a toast.
    if (APUtil.isNetConnected(this)) {
      listView.notifyMoreComplete();
    }
    else {
      listView.notifyMoreComplete();
      APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
    }
  }

  @Override
  public void onContentReload() {
    // Retrying from the content widget shows the loading state and searches again, the same path
    // as onResume.
    if (APUtil.isNetConnected(this)) {
      contentWidget.showLoading();
      searchBooks();
    }
    else {
      contentWidget.showEmpty();
      APUtil.toast(this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
    }
  }
}
