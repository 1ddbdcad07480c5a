/*
 * Shows a screen for buying privileges with coins. On start it fetches the purchasable items and
 * the ad expiry from the server. The item whose id matches a fixed constant goes into its own
 * layout and the rest go into a grid. Each request runs on an AsyncTask whose handleResult checks
 * isFinishing before touching views, and every reply is read the same way: a "ret" of "1" is
 * success, "data" holds the payload and an optional "msg" replaces the default error toast.
 * Tapping an item opens a confirm dialog, and confirming calls buyAd, which on success reloads the
 * coin balance and the expiry. The "ifShow" intent extra switches to a task layout whose earn and
 * withdraw buttons hand a result code back to the caller.
 */
package com.drabelix.reader.internal.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.ContentWidget;
import com.lanlemex.widget.OnDialogClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.CostItemAdapter;
import com.drabelix.reader.internal.entity.AddTime;
import com.drabelix.reader.internal.entity.Coin;
import com.drabelix.reader.internal.entity.CostItem;
import com.drabelix.reader.internal.util.DateUtil;
import com.drabelix.reader.internal.widget.NoScrollGridview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MyPrivilegeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, APActionBar.OnActionBarListener, ContentWidget.OnContentListener {

    private APActionBar actionBar;
    private ContentWidget contentWidget;
    private NoScrollGridview gridView;
    private CostItemAdapter adapter;


    private TextView rechargeView;
    private TextView coinText;
    private TextView expirationText;
    private RelativeLayout adLayout;
    private TextView nameText;
    private TextView priceText;
    /**
     * Read once from the "ifShow" extra in onCreate. It picks the task layout in initViews and the
     * fade transition in finish.
     */
    private boolean showTasks;
    private LinearLayout dailyTaskLayout;
    private RelativeLayout moneyLayout;

    /**
     * earnClick and withdrawClick are only looked up when showTasks is true. Otherwise they stay
     * null, and a clicked view never equals null, so their branches in onClick cannot run.
     */
    private ImageView earnClick;
    private ImageView withdrawClick;
    private ImageView removeAdClick;
    private TextView moneyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context,"activity_my_privilege_layout"));

        // A missing extra counts as false, which gives the normal layout with moneyLayout shown.
        showTasks = getIntent().getBooleanExtra("ifShow", false);
        initViews();

        // onCreate requests the items and the expiry but not the coin balance; that comes from the
        // onResume(boolean) hook below.
        if (APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadCostItems();
            loadAdExpiry();
        } else {
            // Offline, the empty view is shown; the user can retry through onContentReload.
            contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(this,"net_error")), Toast.LENGTH_SHORT);
        }
    }

    private void initViews(){
        initActionBar();

        contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(this,"content_widget"));
        contentWidget.setOnContentListener(this);

        gridView = (NoScrollGridview) findViewById(ResourceUtil.getId(this,"grid_view"));
        gridView.setItemClick(true);

        adapter = new CostItemAdapter(context, new ArrayList<CostItem>());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        rechargeView = (TextView) findViewById(ResourceUtil.getId(this,"recharge_click"));
        rechargeView.setOnClickListener(this);
        coinText = (TextView) findViewById(ResourceUtil.getId(this,"my_coin"));
        expirationText = (TextView) findViewById(ResourceUtil.getId(this,"expiration_time"));
        // adLayout shows the one item picked out in loadCostItems and stays hidden until that item
        // is found in a successful reply.
        adLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context,"layout"));
        nameText = (TextView) findViewById(ResourceUtil.getId(context,"name_text"));
        priceText = (TextView) findViewById(ResourceUtil.getId(context,"price_text"));
        adLayout.setOnClickListener(this);
        adLayout.setVisibility(View.GONE);

        dailyTaskLayout = (LinearLayout) findViewById(ResourceUtil.getId(context,"daily_task_click_layout"));
        moneyLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context,"money_layout"));
        moneyText = (TextView) findViewById(ResourceUtil.getId(context,"money_text"));
        moneyText.setOnClickListener(this);
        if(showTasks){
            moneyLayout.setVisibility(View.GONE);
            dailyTaskLayout.setVisibility(View.VISIBLE);
            earnClick = (ImageView) findViewById(ResourceUtil.getId(context,"task_earn_click"));
            withdrawClick = (ImageView) findViewById(ResourceUtil.getId(context,"task_withdraw_click"));
            removeAdClick = (ImageView) findViewById(ResourceUtil.getId(context,"task_remove_ad_click"));
            // removeAdClick is only marked selected; it gets no click listener.
            removeAdClick.setSelected(true);
            earnClick.setOnClickListener(this);
            withdrawClick.setOnClickListener(this);
            // moneyText is shown only in task mode, and a tap on it opens RechargeActivity, the
            // same as rechargeView.
            moneyText.setVisibility(View.VISIBLE);
        }else{
            dailyTaskLayout.setVisibility(View.GONE);
            moneyLayout.setVisibility(View.VISIBLE);
            moneyText.setVisibility(View.GONE);
        }
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(this,"action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("去除广告");
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onActionUp(APActionBar bar) {
        finish();
    }

    @Override
    public void onAction(APActionBar bar, int viewId, View view) {
    }

    /**
     * Fetches the full item list. It splits off the item with the fixed id into adLayout and gives
     * the rest to the adapter. On failure it shows the empty view with a toast.
     */
    public void loadCostItems(){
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
                String url = "https://api.reader.example/cost/item";
                // No parameters are sent: the item list is requested without the uid.
                HashMap<String, String> paramMap = null;
                return HttpHunter.postMap(context, url, paramMap);
            }

            protected void handleResult(String result){
                // The reply can arrive after the user has left, so nothing is touched once the
                // activity is finishing.
                if(!isFinishing()) {
                    // Default toast text, replaced by the server's "msg" when a non-success reply
                    // carries one.
                    String errorMsg = getString(ResourceUtil.getStringId(context,"net_error"));
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject o = new JSONObject(result);
                            // Only a "ret" of "1" counts as success. A successful reply with an
                            // empty "data" shows the empty view.
                            if (o.has("ret") && "1".equals(o.getString("ret"))) {
                                if (o.has("data") && !TextUtils.isEmpty(o.getString("data"))) {
                                    contentWidget.showContent();
                                    List<CostItem> costItems = new ArrayList<CostItem>();
                                    Gson g = new Gson();
                                    costItems = g.fromJson(o.getString("data"), new
                                            TypeToken<ArrayList<CostItem>>() {
                                            }.getType());
                                    // the ad-removal item is shown in its own layout instead of the grid
                                    CostItem item = null;
                                    // The loop runs over the whole list, so if the id appears
                                    // twice the later entry is kept.
                                    for(CostItem i : costItems){
                                        if("788826848170610689".equals(i.getId())){
                                            item = i;
                                        }
                                    }
                                    // When no entry matched, item stays null and adLayout stays
                                    // hidden.
                                    if(item != null){
                                        nameText.setText(item.getName());
                                        priceText.setText(item.getPrice() + " 快币");
                                        adLayout.setVisibility(View.VISIBLE);
                                    }
                                    // Takes the matched entry out of the grid list so it is not
                                    // shown both in the grid and in adLayout. When item is null,
                                    // ArrayList.remove(null) can only drop a null entry, if there
                                    // is one.
                                    costItems.remove(item);
                                    adapter.setItems(costItems);
                                } else {
                                    contentWidget.showEmpty();
                                }
                            } else {
                                if (o.has("msg") && !TextUtils.isEmpty(o.getString("msg"))) {
                                    errorMsg = o.getString("msg");
                                }
                                APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                                contentWidget.showEmpty();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                            contentWidget.showEmpty();
                        }
                    }else{
                        contentWidget.showEmpty();
                        APUtil.toast(context, getString(ResourceUtil.getStringId(context,"net_error")), Toast.LENGTH_SHORT);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Fetches the user's coin summary by uid and writes the same count to coinText and moneyText,
     * so the count shows in either layout. It is called from the resume hook, from onContentReload
     * and after a purchase.
     */
    public void loadCoinBalance(){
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
                                // A success with empty "data" changes nothing. Exceptions are only
                                // logged, so the texts keep their earlier values.
                                if (o.has("data") && !TextUtils.isEmpty(o.getString("data"))) {
                                    JSONObject jsonObject = o.getJSONObject("data");
                                    // With no "coin" entry in "data", both texts show "0".
                                    if(jsonObject.has("coin") && !TextUtils.isEmpty(jsonObject.getString("coin"))) {
                                        Gson g = new Gson();
                                        Coin coin = g.fromJson(jsonObject.getString("coin"), Coin.class);
                                        coinText.setText("" + coin.getMyCoins());
                                        moneyText.setText("" + coin.getMyCoins());
                                    }else{
                                        coinText.setText("0");
                                        moneyText.setText("0");
                                    }
                                }
                            } else {
                                if (o.has("msg") && !TextUtils.isEmpty(o.getString("msg"))) {
                                    errorMsg = o.getString("msg");
                                }
                                APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Fetches the ad end time by uid, stores it in PreferenceStore and shows it in expirationText.
     */
    public void loadAdExpiry(){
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
                String url = "https://api.reader.example/user/ad_time";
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
                                    if(jsonObject.has("adTime") && !TextUtils.isEmpty(jsonObject.getString("adTime"))) {
                                        Gson g = new Gson();
                                        AddTime addTime = g.fromJson(jsonObject.getString("adTime"), AddTime.class);
                                        // The end time is stored before it is shown, so the stored
                                        // value always comes from the last reply that had an
                                        // "adTime".
                                        PreferenceStore.setAdExpirationTime(context, addTime.getEndTime());
                                        // The expiration_time string resource is used as a format,
                                        // with DateUtil.formatDate of the end time as its
                                        // argument.
                                        expirationText.setText(getString(ResourceUtil.getStringId(context,"expiration_time"), DateUtil.formatDate(addTime.getEndTime())));
                                    }else{
                                        // With no "adTime" in the data, a fixed not-yet-bought
                                        // text is shown and the stored time is left as it was.
                                        expirationText.setText("暂未购买");
                                    }
                                }
                            } else {
                                if (o.has("msg") && !TextUtils.isEmpty(o.getString("msg"))) {
                                    errorMsg = o.getString("msg");
                                }
                                APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Unlike onCreate, a reload also fetches the coin balance. The three requests run
     * independently and their replies may arrive in any order.
     */
    @Override
    public void onContentReload() {
        if (APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadCostItems();
            loadCoinBalance();
            loadAdExpiry();
        } else {
            contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(this,"net_error")), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onClick(View v) {
        if(rechargeView == v || moneyText == v) {
            startActivity(new Intent(context, RechargeActivity.class));
        }else if(adLayout == v){
            // Buys the same fixed id that loadCostItems pulled out of the grid. The prompt uses
            // the name that method put into nameText.
            showBuyConfirm("788826848170610689", "是否购买" + nameText.getText().toString() + "特权");
        }else if(earnClick == v){
            // Hands type 1 (earn) or type 2 (withdraw) back with RESULT_OK and closes. These views
            // exist only in task mode, so the fade in finish always applies here.
            Intent intent = new Intent();
            intent.putExtra("type", 1);
            setResult(RESULT_OK, intent);
            finish();
        }else if(withdrawClick == v){
            Intent intent = new Intent();
            intent.putExtra("type", 2);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores any position at or beyond the adapter's current list size.
        if(position < adapter.getItems().size()){
            CostItem item = (CostItem) adapter.getItems().get(position);
            String errorMsg = "是否购买" + item.getName() + "特权";
            showBuyConfirm(item.getId(), errorMsg);
        }
    }

    /**
     * Shows a two-button prompt with errorMsg as its text, which is the question, not an error.
     * The left button dismisses and then calls buyAd with itemId; the right button only dismisses.
     */
    public void showBuyConfirm(final String itemId, String errorMsg){
        APPromptDialog.Builder.from(this).setMsg(errorMsg).setLeftButton("确定", new OnDialogClickListener() {
            @Override
            public void onDialogClick(Dialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                buyAd(itemId);
            }
        }).setRightButton("取消", new OnDialogClickListener() {
            @Override
            public void onDialogClick(Dialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }).create().show();
    }

    /**
     * The progress dialog is shown before the request starts. handleResult dismisses it, but only
     * while the activity is not finishing.
     */
    private void buyAd(final String item){
        showProgressDialog(getString(ResourceUtil.getStringId(context,"prompt_info")), true);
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
                String url = "https://api.reader.example/cost/buyAd";
                HashMap<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("uid", PreferenceStore.getUid2(context));
                paramMap.put("itemId", item);
                return HttpHunter.postMap(context, url, paramMap);
            }

            protected void handleResult(String result){
                if(!isFinishing()) {
                    dismissProgressDialog();
                    String errorMsg = getString(ResourceUtil.getStringId(context,"net_error"));
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject o = new JSONObject(result);
                            // When "ret" is present: "1" toasts success and refreshes the balance
                            // and the expiry, "2" offers recharge, and any other value shows
                            // nothing. Only a reply without "ret" shows its "msg" or net_error.
                            if (o.has("ret")) {
                                if ("1".equals(o.getString("ret"))) {
                                    APUtil.toast(context, "购买成功", Toast.LENGTH_SHORT);
                                    loadCoinBalance();
                                    loadAdExpiry();
                                }else if("2".equals(o.getString("ret"))){
                                    showRechargeDialog();
                                }
                            } else {
                                if (o.has("msg") && !TextUtils.isEmpty(o.getString("msg"))) {
                                    errorMsg = o.getString("msg");
                                }
                                APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            // Parse errors are only logged; the progress dialog was already
                            // dismissed above.
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Shown when buyAd gets a "ret" of "2". Confirming dismisses the dialog and opens
     * RechargeActivity; cancelling only dismisses it.
     */
    private void showRechargeDialog(){
        APPromptDialog.Builder.from(this).setMsg("快币余额不足，是否去充值？").setLeftButton("确定", new OnDialogClickListener() {
            @Override
            public void onDialogClick(Dialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                Intent intent = new Intent(context,RechargeActivity.class);
                startActivity(intent);
            }
        }).setRightButton("取消", new OnDialogClickListener() {
            @Override
            public void onDialogClick(Dialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }).create().show();
    }

    /**
     * Refreshes the balance each time this BaseActivity hook runs, but only while PreferenceStore
     * reports a logged-in user.
     */
    @Override
    protected void onResume(boolean back) {
        if(PreferenceStore.isLoggedIn(context)) {
            loadCoinBalance();
        }
    }

    @Override
    public void finish(){
        // super.finish() runs first, then the fade transition replaces the default animation, and
        // only in task mode. The action-bar up button and the earn and withdraw buttons all close
        // through here.
        super.finish();
        if(showTasks){
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
