/*
 * Shows a paginated list of store books for the id passed in the launching intent, with
 * pull-to-refresh and load-more. Loading starts in onResume(boolean), but only when its flag is
 * true; later reloads come from the pull gesture or the content widget's reload callback. Each
 * request runs as a SimpleJsonTask tagged "refresh" or "more", and onAsyncTaskFinish uses that tag
 * to pick the matching handler. Both handlers share the books list that backs the adapter and the
 * nextPage cursor. A refresh replaces the list and a load-more appends to it, and each stores the
 * returned cursor for the next load-more request.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.PTRListView;
import com.drabelix.reader.internal.adapter.StoreBookAdapter3;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.request.SrcBookListRequest;
import com.drabelix.reader.internal.json.response.SrcBookListResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

import java.util.ArrayList;
import java.util.List;

public class BookRankActivity extends BaseActivity implements AdapterView.OnItemClickListener, APAsyncTask.OnAsyncTaskListener, APActionBar.OnActionBarListener, ContentWidget.OnContentListener, PTRListView.OnRefreshListener {
    private APActionBar actionBar;
    private ContentWidget contentWidget;
    private PTRListView listView;

    private StoreBookAdapter3 adapter;
    private List<StoreBook> books;
    /**
     * Page cursor from the last successful response. loadNextPage sends it as the page parameter,
     * and a null or empty value turns load-more off.
     */
    private String nextPage;
    /**
     * Taken from the intent extras "id" and "title". Both stay null when there is no intent or the
     * extra is absent.
     */
    private String bookId;
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_book_rank"));
        Intent intent = getIntent();
        if (intent != null) {
            bookId = intent.getStringExtra("id");
            title = intent.getStringExtra("title");
        }
        // Must run after the extras are read, because initActionBar puts the title field on the
        // bar.
        initActionBar();
        contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(context, "content_widget"));
        listView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));

        contentWidget.setOnContentListener(this);
        // The adapter holds this same list instance. Both handlers change it in place and then
        // notify, so the field must never be reassigned to a new list.
        books = new ArrayList<StoreBook>();
        adapter = new StoreBookAdapter3(this, books);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        listView.setEnableRefresh(true);
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);
        actionBar.setOnActionBarListener(this);
    }

    /**
     * Loads only when originResume is true. With no network, the widget shows its empty state and
     * a net_error toast appears, and no request is sent.
     */
    @Override
    public void onResume(boolean originResume) {
        if (originResume) {
            if (APUtil.isNetConnected(this)) {
                contentWidget.showLoading();
                loadFirstPage();
            } else {
                contentWidget.showEmpty();
                APUtil.toast(BookRankActivity.this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
            }
        }
    }

    private void loadFirstPage() {
        SrcBookListRequest request = new SrcBookListRequest(this);
        request.setId(bookId);
        // The "refresh" tag is the only link between this request and handleRefreshResponse;
        // onAsyncTaskFinish routes on it.
        SimpleJsonTask.from(this, "refresh", this).configAndExecute(request, SrcBookListResponse.class);
    }

    private void handleRefreshResponse(SrcBookListResponse response) {
        // Stops the pull spinner before any branch, so it ends on success, on a server error and
        // on a null response alike.
        listView.notifyRefreshComplete();
        if (null != response) {
            // A ret of "0" means success. Any other ret shows the empty state and toasts the
            // server msg, or net_error when msg is empty.
            if ("0".equals(response.getRet())) {
                contentWidget.showContent();
                // Clearing before addAll makes a refresh replace the rows. If the response has no
                // list, the result is an empty content view, not the empty widget.
                books.clear();
                if (null != response.getSrcbooklistinfo()) {
                    books.addAll(response.getSrcbooklistinfo());
                }
                adapter.notifyDataSetChanged();
                nextPage = response.getNextpage();
                // For example, a nextpage of "2" keeps load-more on, and "" or null turns it off.
                if (TextUtils.isEmpty(nextPage)) {
                    listView.setHasMore(false);
                } else {
                    listView.setHasMore(true);
                }
            } else {
                contentWidget.showEmpty();
                String msg = response.getMsg();
                APUtil.toast(BookRankActivity.this, TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg, Toast.LENGTH_SHORT);
            }
        } else {
            contentWidget.showEmpty();
            APUtil.toast(BookRankActivity.this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    private void loadNextPage() {
        SrcBookListRequest request = new SrcBookListRequest(this);
        request.setId(bookId);
        request.setPage(nextPage);
        // Tagged "more" so that the result is routed to handleMoreResponse.
        SimpleJsonTask.from(this, "more", this).configAndExecute(request, SrcBookListResponse.class);
    }

    private void handleMoreResponse(SrcBookListResponse response) {
        // Unlike a refresh, a failed load-more keeps the current rows and content view and only
        // shows a toast.
        listView.notifyMoreComplete();
        if (null != response) {
            if ("0".equals(response.getRet())) {
                if (null != response.getSrcbooklistinfo()) {
                    books.addAll(response.getSrcbooklistinfo());
                }
                adapter.notifyDataSetChanged();
                nextPage = response.getNextpage();
                if (TextUtils.isEmpty(nextPage)) {
                    listView.setHasMore(false);
                } else {
                    listView.setHasMore(true);
                }
            } else {
                String msg = response.getMsg();
                APUtil.toast(BookRankActivity.this, TextUtils.isEmpty(msg) ? getString(ResourceUtil.getStringId(context, "net_error")) : msg, Toast.LENGTH_SHORT);
            }
        } else {
            APUtil.toast(BookRankActivity.this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onActionUp(APActionBar bar) {
        finish();
    }

    @Override
    public void onAction(APActionBar bar, int actionType, View view) {
    }

    @Override
    public void onAsyncTaskFinish(String taskType, Object data) {
        // Results that arrive while the activity is finishing are dropped before any view is
        // touched.
        if (isFinishing()) {
            return;
        }
        // Any other tag is ignored. The casts expect the task to deliver an SrcBookListResponse or
        // null, and the handlers treat null as a network error.
        if ("refresh".equals(taskType)) {
            handleRefreshResponse((SrcBookListResponse) data);
        } else if ("more".equals(taskType)) {
            handleMoreResponse((SrcBookListResponse) data);
        }
    }

    @Override
    public void onPTRRefresh() {
        if (APUtil.isNetConnected(this)) {
            loadFirstPage();
        } else {
            // With no network no task runs, so no handler will stop the spinner; it is stopped
            // here directly.
            listView.notifyRefreshComplete();
            APUtil.toast(BookRankActivity.this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPTRMore() {
        if (APUtil.isNetConnected(this)) {
            loadNextPage();
        } else {
            listView.notifyMoreComplete();
            APUtil.toast(BookRankActivity.this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onContentReload() {
        if (APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadFirstPage();
        } else {
            contentWidget.showEmpty();
            APUtil.toast(BookRankActivity.this, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the click position directly as an index into books, so the adapter rows and the
        // list must stay in the same order.
        StoreBook book = books.get(position);
        Intent intent = new Intent(this, NewBookDetailActivity.class);
        intent.putExtra("store_book", book);
        startActivity(intent);
    }
}
