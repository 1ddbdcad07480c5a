/*
 * Shows one book category: reads the category id and title from the intent, puts the title on the
 * action bar, and hosts one fragment tab that gets the id as its argument. The up button closes
 * the screen.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.FragmentTabs;
import com.drabelix.reader.internal.fragment.BookCategorySubFragment;

public class BookCategoryActivity extends BaseActivity implements APActionBar.OnActionBarListener {

    private APActionBar actionBar;
    private FragmentTabs tabs;

    private String categoryTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtil.getLayoutId(context, "activity_book_category"));

        // The id stays null when there is no intent, and null is still passed to the fragment.
        String id = null;
        Intent intent = getIntent();
        if (intent != null) {
            id = intent.getStringExtra("id");
            categoryTitle = intent.getStringExtra("title");
        }

        initActionBar();

        tabs = (FragmentTabs) findViewById(ResourceUtil.getId(context, "fragment_tabs"));
        // setup must run before addTab, since it binds the tabs to the fragment manager and
        // content container.
        tabs.setup(this, getSupportFragmentManager(), ResourceUtil.getId(context, "fragment_tabcontent"));

        Bundle argsBaidu = new Bundle();
        argsBaidu.putString("id", id);
        tabs.addTab("tag_baidu", BookCategorySubFragment.class, argsBaidu);

        // The tag must match the one given to addTab.
        tabs.setCurrentTabByTag("tag_baidu");
    }

    protected void onPrepare() {

    }

    protected void onRelease() {

    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(categoryTitle);
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onResume(boolean fromBackground) {

    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int viewId, View view) {

    }


}
