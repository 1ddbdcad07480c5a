/*
 * Hosts a single fragment tab chosen by the "channel" intent extra: recommend, rank or category,
 * each with a matching action-bar title. Any other or missing value sets an empty title and
 * finishes the activity before any tab is added. The channel string also serves as the tab tag, so
 * addTab and setCurrentTabByTag must use the same value.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.FragmentTabs;
import com.drabelix.reader.internal.fragment.BookCategoryFragment2;
import com.drabelix.reader.internal.fragment.BookRankFragment;
import com.drabelix.reader.internal.fragment.BookRecommendFragment;

/**
 * Describe: 百度书城频道模块Activity
 */
public class BookBaiDuChannelActivity extends BaseActivity implements APActionBar.OnActionBarListener {

    private APActionBar actionBar;
    private FragmentTabs tabs;
    private String channel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_book_baidu_channel"));

        Intent intent = getIntent();
        // channel stays null when there is no intent, which leads to the finish branch.
        if(intent != null){
            channel = intent.getStringExtra("channel");
        }
        initActionBar();

        tabs = (FragmentTabs) findViewById(ResourceUtil.getId(context, "fragment_tabs"));
        tabs.setup(this, getSupportFragmentManager(), ResourceUtil.getId(context, "fragment_tabcontent"));
        // Calling equals on the literal keeps a null channel from throwing.
        if("channel_recommend".equals(channel)){
            tabs.addTab(channel, BookRecommendFragment.class, null);
        }else if("channel_rank".equals(channel)){
            tabs.addTab(channel, BookRankFragment.class, null);
        }else if("channel_category".equals(channel)){
            tabs.addTab(channel, BookCategoryFragment2.class, null);
        }else{
            // The return is needed so setCurrentTabByTag is not called when no tab was added.
            finish();
            return;
        }
        tabs.setCurrentTabByTag(channel);
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        if("channel_recommend".equals(channel)){
            actionBar.setTitle("推荐");
        }else if("channel_rank".equals(channel)){
            actionBar.setTitle("排行");
        }else if("channel_category".equals(channel)){
            actionBar.setTitle("分类");
        }else{
            actionBar.setTitle("");
        }
        actionBar.setOnActionBarListener(this);
    }

    /**
     * Left empty so this screen records no page statistics from BaseActivity.
     */
    @Override
    protected void registerListener() {

    }

    @Override
    protected void unregisterListener() {

    }

    /**
     * This overrides a superclass hook that takes an animation flag, and the body is empty. The
     * no-argument lifecycle onResume in BaseActivity still runs.
     */
    @Override
    public void onResume(boolean animation) {

    }

    @Override
    public void onActionUp(APActionBar bar) {
        finish();
    }

    @Override
    public void onAction(APActionBar bar, int actionId, View view) {

    }
}
