/*
 * Hosts a fresh WebFragment in the fragment_layout container under an APActionBar titled 贴吧, and
 * closes the activity when the bar's up control is pressed.
 */
package com.drabelix.reader.internal.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.fragment.WebFragment;

public class ForumTiebaActivity extends BaseActivity implements APActionBar.OnActionBarListener {

    private APActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context,
                "activity_fragment_main_layout"));
        // Must run after setContentView, because both the action bar lookup and the container id
        // refer to views in the inflated layout.
        setupFragment();
    }

    private void setupFragment() {
        initActionBar();
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        // replace swaps out any fragment the container already holds, including one the system
        // restored, so each onCreate ends with one new WebFragment.
        transaction.replace(
                ResourceUtil.getId(context, "fragment_layout"),
                new WebFragment());
        transaction.commit();
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context,
                "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("贴吧");
        // Sends the bar's up and action callbacks to onActionUp and onAction below.
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int tag, View view) {

    }

}
