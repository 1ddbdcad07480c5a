/*
 * Shows a paged, filterable list of books fetched from a remote category endpoint, with a gender
 * toggle that decides which of two filter sets the FilterPanel offers. Filter changes, empty-view
 * taps, pull-to-refresh and pull-up paging all call loadBooks. loadBooks reads the panel's
 * selections on the UI thread, then fetches and converts the records on a worker thread. It hands
 * the result back to showBooks on the UI thread. State shared along this path is pageNum, gender
 * and the books list that the adapter renders in place.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.PTRListView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.StoreBookAdapter3;
import com.drabelix.reader.internal.json.entity.FilterData;
import com.drabelix.reader.internal.json.entity.SouGouBook;
import com.drabelix.reader.internal.json.entity.StoreBook;
import com.drabelix.reader.internal.json.response.QiDianBookListResponse;
import com.drabelix.reader.internal.json.response.SouGouSearchBookResponse;
import com.drabelix.reader.internal.util.BookConverter;
import com.drabelix.reader.internal.util.SouGouBookParser;
import com.drabelix.reader.internal.widget.FilterPanel;

import java.util.ArrayList;
import java.util.List;

public class BookCategoryQiDianActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        APActionBar.OnActionBarListener, PTRListView.OnRefreshListener {
    private APActionBar actionBar;
    PTRListView listView;
    RelativeLayout emptyView;
    ProgressBar progressBar;
    RadioGroup genderGroup;
    RadioButton maleRadio;
    RadioButton femaleRadio;
    FilterPanel filterPanel;
    StoreBookAdapter3 adapter;
    /**
     * The same list instance is handed to the adapter in onCreate, so showBooks clears and appends
     * to it rather than replacing it, or the adapter would keep showing stale rows.
     */
    List<StoreBook> books;

    /**
     * Each gender's filter data is parsed once from a bundled asset by applyGender and then reused
     * on later toggles.
     */
    FilterData maleFilter;
    FilterData femaleFilter;
    /**
     * Holds "male" or "female", as set by applyGender, and is sent unchanged as the gender query
     * parameter.
     */
    String gender;
    /**
     * Page requested by the last loadBooks call: 1 for a fresh load, plus one for each load-more
     * after it.
     */
    int pageNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_book_category_qidian"));
        initActionBar();

        listView = (PTRListView) findViewById(ResourceUtil.getId(context, "list_view"));
        emptyView = (RelativeLayout) findViewById(ResourceUtil.getId(context, "content_empty"));
        progressBar = (ProgressBar) findViewById(ResourceUtil.getId(context, "progress_bar"));
        genderGroup = (RadioGroup) findViewById(ResourceUtil.getId(context, "radio_group"));
        maleRadio = (RadioButton) findViewById(ResourceUtil.getId(context, "radio_male"));
        femaleRadio = (RadioButton) findViewById(ResourceUtil.getId(context, "radio_female"));

        books = new ArrayList<StoreBook>();
        adapter = new StoreBookAdapter3(this, books);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        listView.setEnableRefresh(true);

        // Tapping the empty view retries a fresh first-page load and shows the spinner in place of
        // the empty view.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                loadBooks(false);
            }
        });

        // The saved preference is applied before the change listener is attached, so setting the
        // radio here neither writes the preference back nor triggers applyGender.
        if (PreferenceStore.isBookGenderMale(context)) {
            maleRadio.setChecked(true);
        } else {
            femaleRadio.setChecked(true);
        }
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The preference is saved first, then the matching filter set is pushed to the
                // panel.
                PreferenceStore.setBookGenderMale(context, maleRadio.isChecked());
                applyGender(maleRadio.isChecked());
            }
        });

        View filterView = findViewById(ResourceUtil.getId(context, "layout_filter_param"));
        filterPanel = new FilterPanel(this, filterView);
        filterPanel.setOnFilterChangeListener(new FilterPanel.OnFilterChangeListener() {
            @Override
            public void onFilterChanged(FilterPanel filterPanel) {
                progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

                loadBooks(false);
            }
        });

        // applyGender needs filterPanel, so this call must stay after the panel is created above,
        // or setFilterData would hit a null panel.
        applyGender(maleRadio.isChecked());
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("\u8d77\u70b9\u4e2d\u6587\u7f51");
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onResume(boolean isFirstTime) {
    }

    public void applyGender(boolean male) {
        // Both assets are parsed on the first call whatever gender is chosen, using a Gson that
        // reads only @Expose fields.
        if (maleFilter == null) {
            String str = APUtil.getAssetContent(this, "qidian/qidiannan.txt");
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            maleFilter = gson.fromJson(str, FilterData.class);
        }
        if (femaleFilter == null) {
            String str = APUtil.getAssetContent(this, "qidian/qidiannv.txt");
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            femaleFilter = gson.fromJson(str, FilterData.class);
        }
        FilterData filterData = male ? maleFilter : femaleFilter;
        gender = male ? "male" : "female";
        filterPanel.setFilterData(filterData);
    }

    /**
     * A fresh load resets pageNum to 1 and a load-more increments it before the request. For
     * example, a fresh load followed by two pull-ups requests pages 1, 2 and 3.
     */
    private void loadBooks(final boolean loadMore) {
        if (!loadMore) {
            pageNum = 1;
        } else {
            pageNum++;
        }

        // All panel selections are read here on the UI thread and captured as finals, so the
        // worker thread never touches the panel.
        final String categoryId = filterPanel.getIdByKey("categoryid");
        final String subCategoryId = filterPanel.getSubIdByKey("categoryid");
        final String keyword = filterPanel.getIdByKey("word");
        final String action = filterPanel.getIdByKey("action");
        final String update = filterPanel.getIdByKey("update");
        final String orderId = filterPanel.getIdByKey("orderid");

        new Thread(new Runnable() {
            @Override
            public void run() {
                SouGouSearchBookResponse result = null;
                try {
                    // Each selection passes through normalize before formatting, so a null or "-1"
                    // selection leaves its parameter empty. For example, an unselected category
                    // yields catId= with no value. pageNum is read at this point on the worker
                    // thread.
                    String url = String.format("https://m.qidian.com/majax/category/list?gender=%s&catId=%s&subCatId=%s&isfinish=%s&size=%s&orderBy=%s&update=%s&pageNum=%s", gender
                            , normalize(categoryId), normalize(subCategoryId), normalize(action), normalize(keyword)
                            , normalize(orderId), normalize(update), Integer.toString(pageNum));
                    LogUtil.i("url: " + url);
                    String str = HttpHunter.get(url);
                    if (str != null) {
                        GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
                        Gson gson = gsonBuilder.create();
                        QiDianBookListResponse response = gson.fromJson(str, QiDianBookListResponse.class);

                        List<SouGouBook> books = new ArrayList<SouGouBook>();
                        // A missing response, data block or record list leaves the list empty,
                        // which showBooks later treats as a failed load.
                        if (response != null && response.getData() != null && response.getData().getRecords() != null) {
                            for (QiDianBookListResponse.QiDianBook qidianBook : response.getData().getRecords()) {
                                SouGouBook book = new SouGouBook();
                                // A cover URL is built only when the record has a bid, so books
                                // without one keep no picture URL.
                                if (qidianBook.getBid() != null) {
                                    book.setPicurl(String.format("http://qidian.qpic.cn/qdbimg/349573/%s/300", qidianBook.getBid()));
                                }
                                book.setBookname(qidianBook.getbName());
                                book.setAuthor(qidianBook.getbAuth());
                                book.setDesc(qidianBook.getDesc());
                                books.add(book);
                            }
                        }
                        // The raw response body is also passed to SouGouBookParser together with
                        // the list built above, before the list is wrapped as the result.
                        SouGouBookParser.parseBooks(str, books);
                        result = new SouGouSearchBookResponse();
                        result.setList(books);
                    }
                } catch (Exception e) {
                }
                // Any exception above leaves result null, which showBooks handles like an empty
                // page. Nothing is posted back if the activity is already finishing.
                if (isFinishing()) return;
                final SouGouSearchBookResponse response = result;
                BookCategoryQiDianActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBooks(response, loadMore);
                    }
                });
            }

            // null and "-1" both become an empty query parameter
            public String normalize(String str) {
                return str == null ? "" : "-1".equals(str) ? "" : str;
            }
        }).start();
    }

    /**
     * Both pull indicators are completed on every result, success or not, so neither spinner is
     * left running.
     */
    private void showBooks(SouGouSearchBookResponse response, boolean loadMore) {
        progressBar.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        listView.notifyRefreshComplete();
        listView.notifyMoreComplete();

        List<SouGouBook> sbList = null;
        if (response != null && response.getList() != null) {
            sbList = response.getList();
        }

        // A non-empty page replaces the rows on a fresh load or is appended on load-more,
        // converted to StoreBook via BookConverter.
        if (sbList != null && sbList.size() > 0) {
            if (!loadMore) {
                books.clear();
            }

            List<StoreBook> books = BookConverter.fromSouGouBooks(sbList);
            this.books.addAll(books);
            adapter.notifyDataSetChanged();

            // hasMore is set whenever a page returns any books and is never cleared here, so
            // paging stays enabled after the last page.
            if (sbList.size() > 0) {
                listView.setHasMore(true);
            }
            if (!loadMore) {
                // Only a fresh load scrolls back to the first row, so load-more keeps the user's
                // position.
                listView.setSelection(0);
            }
        } else {
            // An empty or failed load-more is silent. A failed fresh load shows the network-error
            // toast and switches to the tappable empty view only when no rows are left to show.
            if (!loadMore) {
                APUtil.toast(this, getString(ResourceUtil.getStringId(this, "net_error")), Toast.LENGTH_SHORT);
                if (books.size() <= 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The click position is used directly as an index into books, the list the adapter
        // renders.
        StoreBook book = books.get(i);

        Intent intent = new Intent(this.context, BookSearchResultActivity.class);
        intent.putExtra("key_search", book.getTitle());
        intent.putExtra("search_type", "0");
        intent.putExtra("server_type", 5002);
        startActivity(intent);
    }

    @Override
    public void onPTRRefresh() {
        // When offline, the refresh indicator is completed at once so it does not spin with no
        // request in flight.
        if (APUtil.isNetConnected(this)) {
            loadBooks(false);
        } else {
            listView.notifyRefreshComplete();
            APUtil.toast(this, getString(ResourceUtil.getStringId(this, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPTRMore() {
        if (APUtil.isNetConnected(this)) {
            loadBooks(true);
        } else {
            // Same offline handling for load-more: the footer indicator is completed and pageNum
            // is left unchanged.
            listView.notifyMoreComplete();
            APUtil.toast(this, getString(ResourceUtil.getStringId(this, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int i, View view) {
    }

}
