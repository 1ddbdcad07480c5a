/*
 * Shows one of two fragments in the content area, depending on the extras it was started with.
 * With the boolean extra "type" set and a non-empty "id" extra, showPraise restyles both step
 * indicators and shows PraiseTwoFragment for that id; without "type" it shows PraiseOneFragment.
 * The list entry opens PraiseListActivity.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.fragment.PraiseOneFragment;
import com.drabelix.reader.internal.fragment.PraiseTwoFragment;

public class PraiseActivity extends BaseActivity implements View.OnClickListener, APActionBar.OnActionBarListener {

    private ImageView oneBigImage, oneImage;
    private TextView oneText;
    private ImageView twoBigImage, twoImage;
    private TextView twoText;

    private LinearLayout listClick;
    private APActionBar actionBar;

    /**
     * Read once in onCreate from the "type" extra; it is false when the extra is absent.
     */
    private boolean hasId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_praise_layout"));
        initViews();
        hasId = getIntent().getBooleanExtra("type", false);
        if (hasId) { //如果有id，则跳转到第二个界面，并展示
            String id = getIntent().getStringExtra("id");
            // When type is true but id is empty, neither fragment is added and the content area
            // stays empty.
            if (!TextUtils.isEmpty(id)) {
                showPraise(id);
            }
        } else {//如果没传id，则加载第一个界面
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            PraiseOneFragment oneFragment = new PraiseOneFragment();
            // replace drops whatever the container held before adding the first fragment.
            transaction.replace(ResourceUtil.getId(context, "content_layout"), oneFragment);
            transaction.commit();
        }

    }

    private void initViews() {
        initActionBar();
        oneBigImage = (ImageView) findViewById(ResourceUtil.getId(this, "one_big_image"));
        oneImage = (ImageView) findViewById(ResourceUtil.getId(this, "one_image"));
        oneText = (TextView) findViewById(ResourceUtil.getId(this, "one_text"));
        twoBigImage = (ImageView) findViewById(ResourceUtil.getId(this, "two_big_image"));
        twoImage = (ImageView) findViewById(ResourceUtil.getId(this, "two_image"));
        twoText = (TextView) findViewById(ResourceUtil.getId(this, "two_text"));
        listClick = (LinearLayout) findViewById(ResourceUtil.getId(this, "list_click"));
        listClick.setOnClickListener(this);
    }


    private void initActionBar() {
        actionBar = (APActionBar)findViewById(ResourceUtil.getId(this, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("好评送快币");
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int actionId, View actionView) {

    }

    /**
     * Hides both large images, swaps the small round backgrounds and the text colours of both
     * steps, then replaces the content with a second-step fragment built for the given id; calling
     * it again swaps in a new fragment rather than stacking one.
     */
    public void showPraise(String id) {
        oneBigImage.setVisibility(View.INVISIBLE);
        oneImage.setBackgroundResource(ResourceUtil.getDrawableId(context, "praise_round_03"));
        oneText.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "nick_name")));

        twoBigImage.setVisibility(View.INVISIBLE);
        twoImage.setBackgroundResource(ResourceUtil.getDrawableId(context, "praise_round_02"));
        twoText.setTextColor(getResources().getColor(ResourceUtil.getColorId(context, "praise_round_color")));

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        PraiseTwoFragment twoFragment = PraiseTwoFragment.newInstance(id);
        transaction.replace(ResourceUtil.getId(context, "content_layout"), twoFragment);
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        if (listClick == v) { //跳转到好评列表界面
            // The list screen is opened with no extras, and this screen stays beneath it.
            Intent intent = new Intent(context, PraiseListActivity.class);
            startActivity(intent);
        }
    }
}
