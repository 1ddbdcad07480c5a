/*
 * One activity hosts every SDK page as a fragment chosen by the fragmentName extra. It forwards
 * activity results and new intents to ZalnoNorShareImp.currentShare, because share platforms
 * return their results through the host activity.
 */
package com.zalnonor.social.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalnonor.common.share.ZalnoNorShareImp;
import com.zalnonor.social.view.fragment.ZalnoNorDetailFragment;
import com.zalnonor.social.view.fragment.ZalnoNorSimpleHtmlFragment;
import com.zalnonor.social.view.fragment.ZalnoNorWallFragment;

/**
 * The task wall's screen: shows the page named by the "fragmentName" extra (the wall, an offer's
 * detail page, or else the plain page at the "url" extra), and hands share results on to the
 * share under way.
 */
public class ZalnoNorMainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // adding another would stack a duplicate.
        if (savedInstanceState == null) {
            String fragmentName = getIntent().getStringExtra("fragmentName");
            Fragment fragment;
            // Names are compared in this order; a missing or unknown name, null included, falls
            // through to the simple HTML page.
            if (ZalnoNorWallFragment.getName().equals(fragmentName))
                fragment = new ZalnoNorWallFragment();
            else if (ZalnoNorDetailFragment.getName().equals(fragmentName))
                fragment = new ZalnoNorDetailFragment();
            else
                fragment = new ZalnoNorSimpleHtmlFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null until the first share; after that, the last share keeps receiving results, even for
        // unrelated requests.
        if (ZalnoNorShareImp.currentShare != null)
            ZalnoNorShareImp.currentShare.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ZalnoNorShareImp.currentShare != null)
            ZalnoNorShareImp.currentShare.onNewIntent(intent);
    }
}
