/*
 * Shows a static explanation screen from a layout resolved by name, with a titled action bar whose
 * up button closes it. No menu is set, so onAction has nothing to handle.
 */
package com.drabelix.reader.internal.activity;

import android.os.Bundle;
import android.view.View;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;

/**
 * 赚快币详情
 */
public class EarnExplainActivity extends BaseActivity implements APActionBar.OnActionBarListener {
    private APActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_earn_explain_layout"));
        initActionBar();
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(this, "action_bar"));
        // The up arrow enabled here reaches onActionUp, which finishes the screen and returns to
        // the previous one.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("赚取快币");
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onActionUp(APActionBar bar) {
        finish();
    }

    @Override
    public void onAction(APActionBar bar, int menuId, View menuView) {}
}
