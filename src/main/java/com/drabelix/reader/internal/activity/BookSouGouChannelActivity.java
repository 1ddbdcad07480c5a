/*
 * Hosts a single fragment tab for one browse channel chosen by the "channel" extra. onCreate reads
 * the channel key, name and id, then sets the title through initActionBar. It then adds one tab
 * whose fragment is BookCategoryFragment for the category key and BookListFragment for any other
 * key, passing all three values on in a Bundle. The tab is registered and selected under the
 * channel key itself.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.FragmentTabs;
import com.drabelix.reader.internal.fragment.BookCategoryFragment;
import com.drabelix.reader.internal.fragment.BookListFragment;

public class BookSouGouChannelActivity extends BaseActivity implements APActionBar.OnActionBarListener {

  private String        channel;
  private APActionBar   actionBar;

  private FragmentTabs  tabs;

  private String        channelId, channelName;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(ResourceUtil.getLayoutId(context, "activity_book_baidu_channel"));

    Intent intent = getIntent();
    if (intent != null) {
      channel = intent.getStringExtra("channel");
      channelName = intent.getStringExtra("cname");
      channelId = intent.getStringExtra("cid");
    }
    // The title depends on channel, so the action bar is set up only after the extras are read.
    initActionBar();

    tabs = (FragmentTabs) findViewById(ResourceUtil.getId(context, "fragment_tabs"));

    tabs.setup(this, getSupportFragmentManager(), ResourceUtil.getId(context, "fragment_tabcontent"));

    // The fragment receives the same three values under the same keys it was launched with.
    Bundle b = new Bundle();
    b.putString("channel", channel);
    b.putString("cname", channelName);
    b.putString("cid", channelId);

    if ("channel_category".equals(channel)) {
      tabs.addTab(channel, BookCategoryFragment.class, b);
    }
    else {
      tabs.addTab(channel, BookListFragment.class, b);
    }

    // The tab tag is the channel key, so selecting it by that key shows the only tab added.
    tabs.setCurrentTabByTag(channel);
  }

  /**
   * Four fixed keys get fixed titles, the sub-category key shows the cname extra, and any other or
   * missing key gets an empty title.
   */
  private void initActionBar() {
    actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
    actionBar.setDisplayHomeAsUpEnabled(true);
    if ("channel_new".equals(channel)) {
      actionBar.setTitle("完本");
    }
    else if ("channel_recommend".equals(channel)) {
      actionBar.setTitle("推荐");
    }
    else if ("channel_rank".equals(channel)) {
      actionBar.setTitle("排行");
    }
    else if ("channel_category".equals(channel)) {
      actionBar.setTitle("分类");
    }
    else if ("channel_sub_category".equals(channel)) {
      actionBar.setTitle(channelName);
    }
    else {
      actionBar.setTitle("");
    }

    actionBar.setOnActionBarListener(this);
  }

  /**
   * All views and data are set up in onCreate, so these base-class hooks do nothing here.
   */
  @Override
  protected void onInitViews() {

  }

  @Override
  protected void onInitData() {

  }

  @Override
  public void onAction(APActionBar actionBar, int id, View view) {

  }

  @Override
  public void onActionUp(APActionBar actionBar) {
    finish();
  }

  /**
   * Nothing is reloaded here when the screen resumes.
   */
  @Override
  public void onResume(boolean resume) {
  }
}
