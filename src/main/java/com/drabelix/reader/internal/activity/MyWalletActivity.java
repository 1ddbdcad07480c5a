/*
 * Shows the user's coin wallet: a total balance above a pager with three list tabs (recharge, give
 * and cost). The tab titles start at "0" and are replaced with the matching coin counts when
 * loadCoins returns. initViews wires the action bar and the tab buttons, then setupPager builds
 * the tabs, and only after that does it start loadCoins, which writes titles through the
 * TitleIndicator that setupPager set up. Tab changes flow both ways: the buttons move the pager,
 * and the pager's callbacks move the indicator and update currentTab.
 */
package com.drabelix.reader.internal.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.view.TabInfo;
import com.lanlemex.view.TitleIndicator;
import com.lanlemex.widget.APActionBar;
import com.google.gson.Gson;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.TabPagerAdapter;
import com.drabelix.reader.internal.entity.Coin;
import com.drabelix.reader.internal.fragment.CostListFragment;
import com.drabelix.reader.internal.fragment.GiveListFragment;
import com.drabelix.reader.internal.fragment.RechargeListFragment;
import com.drabelix.reader.internal.widget.NoScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MyWalletActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, APActionBar.OnActionBarListener {

    private APActionBar actionBar;
    private NoScrollViewPager viewPager;
    private TitleIndicator titleIndicator;
    private TextView rechargeView;
    private TextView giveView;
    private TextView costView;
    private TextView coinText;

    /**
     * Tab positions, which addTabs adds in this order. onClick and loadCoins use the literals 0, 1
     * and 2 for the same tabs, so these values and that order must stay in step.
     */
    private int rechargeTabIndex = 0;
    private int giveTabIndex = 1;
    private int costTabIndex = 2;

    int currentTab = 0;
    /**
     * Set from currentTab after setup and each time scrolling goes idle; -1 until setupPager runs.
     */
    private int lastSettledTab = -1;

    private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
    private TabPagerAdapter pagerAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context,"activity_my_wallet_layout"));
        initViews();
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(this,"action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("我的钱袋");
        actionBar.setOnActionBarListener(this);
    }

    private void initViews() {
        initActionBar();
        viewPager = (NoScrollViewPager) findViewById(ResourceUtil.getId(context,"my_type_pager"));
        titleIndicator = (TitleIndicator) findViewById(ResourceUtil.getId(context,"my_type_title"));
        rechargeView = (TextView) findViewById(ResourceUtil.getId(context, "recharge_click"));
        giveView = (TextView) findViewById(ResourceUtil.getId(context, "give_click"));
        costView = (TextView) findViewById(ResourceUtil.getId(context, "cost_click"));
        coinText = (TextView) findViewById(ResourceUtil.getId(context, "count_text"));
        rechargeView.setOnClickListener(this);
        giveView.setOnClickListener(this);
        costView.setOnClickListener(this);
        viewPager.setNoScroll(false);

        setupPager();
        loadCoins();
    }

    private void setupPager(){
        // addTabs fills the shared tabs list and returns the start tab, which is the recharge tab
        // (0).
        currentTab = addTabs(tabs);
        pagerAdapter = new TabPagerAdapter(context, getSupportFragmentManager(), tabs);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // A limit equal to the tab count, 3, keeps every fragment loaded instead of rebuilding
        // them on swipe.
        viewPager.setOffscreenPageLimit(tabs.size());
        // The indicator is set up before the pager moves, so the page callbacks that follow find
        // it ready.
        titleIndicator.init(currentTab, tabs, viewPager);
        viewPager.setCurrentItem(currentTab);
        lastSettledTab = currentTab;
    }

    /**
     * Appends to the given list rather than replacing it. Every title starts as the count "0"
     * until loadCoins updates it.
     */
    public int addTabs(List<TabInfo> tabs){
        tabs.add(new TabInfo(rechargeTabIndex, "0", RechargeListFragment.class));
        tabs.add(new TabInfo(giveTabIndex, "0", GiveListFragment.class));
        tabs.add(new TabInfo(costTabIndex, "0", CostListFragment.class));

        return rechargeTabIndex;
    }

    @Override
    public void onActionUp(APActionBar bar) {
        finish();
    }

    @Override
    public void onAction(APActionBar bar, int viewId, View view) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Maps the pager's scroll position onto the indicator's width. For example, with an
        // indicator 300 wide, a pager 1080 wide, margin 0, position 1 and offset 540: (1080 + 540)
        // × 300/1080 = 450.
        float scrollProgress = (float) titleIndicator.getWidth() / (float) viewPager.getWidth();
        titleIndicator.onScrolled((int) ((position * (viewPager.getWidth() + viewPager.getPageMargin()) + positionOffsetPixels) * scrollProgress));
    }

    @Override
    public void onPageSelected(int position) {
        // Moves the indicator and records the new tab on every selection, whether it came from a
        // swipe or a button.
        titleIndicator.onSwitched(position);
        currentTab = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // currentTab is copied into lastSettledTab only once the pager stops scrolling.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            lastSettledTab = currentTab;
        }
    }

    @Override
    public void onClick(View v) {
        if(rechargeView == v){
            // Each button moves the pager only if it is not already on that tab.
            if(viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0);
            }
        }else if(giveView == v){
            if(viewPager.getCurrentItem() != 1) {
                viewPager.setCurrentItem(1);
            }
        }else if(costView == v){
            if(viewPager.getCurrentItem() != 2) {
                viewPager.setCurrentItem(2);
            }
        }
    }

    /**
     * Fetches the coin summary by uid and fills the total plus the recharge, give and cost counts
     * into the tab titles at 0, 1 and 2.
     */
    public void loadCoins(){
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {
                return requestData(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected String requestData(Void... params){
                String url = "https://api.reader.example/user/coin";
                HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("uid", PreferenceStore.getUid2(context));
                return HttpHunter.postMap(context, url, paramMap);
            }

            protected void handleResult(String result){
                if(!isFinishing()) {
                    String errorMsg = getString(ResourceUtil.getStringId(context,"net_error"));
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject o = new JSONObject(result);
                            if (o.has("ret") && "1".equals(o.getString("ret"))) {
                                if (o.has("data") && !TextUtils.isEmpty(o.getString("data"))) {
                                    JSONObject jsonObject = o.getJSONObject("data");
                                    // Without a "coin" entry the titles keep "0" and the total is
                                    // left unset. A success with empty "data" also changes
                                    // nothing.
                                    if(jsonObject.has("coin") && !TextUtils.isEmpty(jsonObject.getString("coin"))) {
                                        Gson g = new Gson();
                                        Coin coin = g.fromJson(jsonObject.getString("coin"), Coin.class);
                                        coinText.setText("" + coin.getMyCoins());
                                        titleIndicator.updateTitle(0, "" + coin.getRechargeCoins());
                                        titleIndicator.updateTitle(1, "" + coin.getGiveCoins());
                                        titleIndicator.updateTitle(2, "" + coin.getCostCoins());
                                    }
                                }
                            } else {
                                if (o.has("msg") && !TextUtils.isEmpty(o.getString("msg"))) {
                                    errorMsg = o.getString("msg");
                                }
                                APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            // Exceptions are only logged; no toast is shown and the texts stay as
                            // they were.
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        task.execute();
    }
}
