/*
 * Shows the alternative sources for one shelf book and returns the user's pick to the calling
 * screen. onCreate reads the ShelfBook from the "item" extra and wires up the list, adapter and
 * content widget. onResume, pull-to-refresh and reload all call searchBooks, which runs the
 * network search on a new thread and hands the parsed response to showSearchResult on the UI
 * thread. Before searching, missing name and author hashes are fetched through the book's chapter
 * source and saved both on the ShelfBook and in the bookshelf table. A tapped row finishes with
 * RESULT_OK and that row's md value in the "md" extra.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.adapter.SouGouBranchAdapter;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.entity.SouGouBook;
import com.drabelix.reader.internal.json.response.SouGouBookDirResponse;
import com.drabelix.reader.internal.json.response.SouGouSearchBookResponse;
import com.drabelix.reader.internal.site.BookChapterLoader;
import com.drabelix.reader.internal.site.ChapterSource;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class BookServerBranchActivity extends BaseActivity implements AdapterView.OnItemClickListener,
    APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {

  private APActionBar                       actionBar;
  private ContentWidget                     contentWidget;
  private PTRListView                       listView;

  /**
   * Book whose sources are listed. Its hashes and title build the search query, and its bookmdUsed
   * marks the current row. It is non-null once onCreate gets past the early finish.
   */
  private ShelfBook                         shelfBook;
  /**
   * Backing list shared with the adapter. It is cleared and refilled in place rather than
   * replaced, so the adapter keeps reading the same instance.
   */
  private List<SouGouBook>                  sougouBooks;

  private SouGouBranchAdapter               adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(ResourceUtil.getLayoutId(context, "activity_book_server_branch"));

    Intent intent = getIntent();
    if (intent != null) {
      shelfBook = intent.getParcelableExtra("item");

    }
    // Without a book there is nothing to search, so the screen closes before any view is bound.
    // The early return leaves the view fields null.
    if (shelfBook == null) {
      finish();
      return;
    }
    initActionBar();

    contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
    listView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));

    contentWidget.setOnContentListener(this);

    sougouBooks = new ArrayList<SouGouBook>();

    adapter = new SouGouBranchAdapter(this, sougouBooks);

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
    // A search starts only when the flag is true. A connected device shows the loading state
    // first; an offline one shows the empty state plus a toast instead.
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
   * Each call starts its own thread. A refresh during a running search therefore issues a second
   * request, and whichever finishes last fills the list.
   */
  private void searchBooks() {
    Thread task = new Thread(new Runnable() {

      @Override
      public void run() {

        SouGouSearchBookResponse response = null;

        try {

          // The search needs the name/author hashes; fetch and store them first if missing
          if (TextUtils.isEmpty(shelfBook.getNamemd5())
              || TextUtils.isEmpty(shelfBook.getAuthormd5())) {
            BookChapterLoader loader = new BookChapterLoader(context);
            ChapterSource src = loader.createSource(shelfBook);

            SouGouBookDirResponse dir = null;

            if (src != null) {
              dir = src.fetchJson(SouGouBookDirResponse.class);
            }

            // The hashes change only when the directory response carries a book. Otherwise they
            // stay empty, and the query below is built from them as they are.
            if (dir != null && dir.getBook() != null) {
              SouGouBook book = dir.getBook();
              shelfBook.setNamemd5(book.getNameMD5());
              shelfBook.setAuthormd5(book.getAuthorMD5());
              BookshelfDao dao = BookshelfDao.getInstance(context);
              // Both values are written to the bookshelf row matched by book id and server tag, so
              // later searches for this book find the hashes already set.
              dao.updateColumn(shelfBook.getBookid(), shelfBook.getServertag(), "name_md5", shelfBook.getNamemd5());
              dao.updateColumn(shelfBook.getBookid(), shelfBook.getServertag(), "author_md5", shelfBook.getAuthormd5());
              ReaderSession  _session = ReaderSession.getInstance(context);
              _session.setEnabled(true);
            }
          }

          // The name hash, author hash and title are URL-encoded into the query. If a hash is
          // still null here, URLEncoder.encode throws, the catch below logs it, and the screen
          // ends up in the empty state.
          String url = String
              .format(
                  "http://k.sogou.com/api/app/search?json=1&nameMD5=%s&authorMD5=%s&eid=0&nolog=1&uid=&sdkandroid=2.3.7&versioncode=1321&p=1&keyword=%s",
                  URLEncoder.encode(shelfBook.getNamemd5()),
                  URLEncoder.encode(shelfBook.getAuthormd5()),
                  URLEncoder.encode(shelfBook.getTitle()));
          LogUtil.i("sougou url: " + url);

          String json = HttpHunter.get(url);

          if (json != null) {

            // Only fields marked with Gson's @Expose annotation are filled from the JSON, so the
            // response classes must annotate every field they rely on.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

            response = gson.fromJson(json, SouGouSearchBookResponse.class);
          }
        }
        catch (Exception e) {
          // Any failure in the hash lookup, the request or the parsing is logged and leaves
          // response null, which showSearchResult treats like a network error.
          LogUtil.x(e);
        }

        // Results are not posted once the activity is finishing, so the UI callback never runs
        // against a closing screen.
        if (!isFinishing()) {
          final SouGouSearchBookResponse result = response;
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

  private void showSearchResult(SouGouSearchBookResponse result) {

    // Both the pull-to-refresh and the load-more indicators are stopped whatever the outcome.
    listView.notifyRefreshComplete();
    listView.notifyMoreComplete();

    List<SouGouBook> searchBooks = null;
    if (result != null && result.getList() != null) {
      searchBooks = result.getList();
    }

    if (searchBooks != null) {
      contentWidget.showContent();
      sougouBooks.clear();
      sougouBooks.addAll(searchBooks);
      // The row whose md equals the book's bookmdUsed is marked as selected, and -1 means no row
      // is. With results [m1, m2, m3] and bookmdUsed m2, index 1 is selected; a null bookmdUsed
      // leaves -1.
      int selectedIndex = -1;
      for (int i = 0; i < sougouBooks.size(); i++) {
        SouGouBook b = sougouBooks.get(i);
        if (shelfBook.getBookmdUsed() != null
            && shelfBook.getBookmdUsed().equals(b.getMd())) {
          selectedIndex = i;
          break;
        }
      }
      adapter.setSelectedIndex(selectedIndex);
      adapter.notifyDataSetChanged();
    }
    else {
      // A response that has a list, even an empty one, still shows content. Only a missing
      // response or a missing list reaches this branch.
      contentWidget.showEmpty();
      APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
    }

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    // position is used directly as an index into sougouBooks, and the chosen md is handed back in
    // the "md" extra.
    SouGouBook b = sougouBooks.get(position);

    Intent intent = new Intent();
    intent.putExtra("md", b.getMd());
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
    // Retrying from the content widget follows the same path as onResume, showing the loading
    // state before searching.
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
