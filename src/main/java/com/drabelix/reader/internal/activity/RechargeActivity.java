/*
 * Shows the recharge packages fetched from the server in a grid next to the user's coin balance,
 * and takes the user through buying one with Alipay or WeChat Pay. Tapping a package opens a
 * pay-type dialog, and the chosen channel posts a prepay request, stores the returned orderId in a
 * field, then hands the server's data to the matching payment SDK. Alipay's answer comes back on a
 * worker thread and reaches the UI thread through handler, while WeChat's answer arrives as a
 * "WXPAY" broadcast caught by payResultReceiver. Either way a success starts a server-side trade
 * query on the stored orderId, which opens PayResultActivity and reloads the balance. Every
 * network call runs in an AsyncTask whose post-execute step returns early if the activity is
 * finishing.
 */
package com.drabelix.reader.internal.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.ContentWidget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.adapter.RechargeAdapter;
import com.drabelix.reader.internal.ReaderConstants;
import com.drabelix.reader.internal.pay.PayResult;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.entity.Coin;
import com.drabelix.reader.internal.entity.RechargeItem;
import com.drabelix.reader.internal.widget.NoScrollGridview;
import com.drabelix.reader.internal.widget.PayTypeDialog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Title: RechargeActivity
 * Description: 充值
 */
public class RechargeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, APActionBar.OnActionBarListener, ContentWidget.OnContentListener {

    private ContentWidget contentWidget;
    private APActionBar actionBar;
    private NoScrollGridview gridView;
    private RechargeAdapter adapter;
    /**
     * WeChat API handle created in onCreate, used both for the install and API-support checks in
     * the pay-type dialog and to send the PayReq.
     */
    private IWXAPI wxApi;
    /**
     * Order number of the latest prepay, written by handleWxPrepay or handleAlipayPrepay and read
     * by both trade queries; a newer prepay overwrites it, so a query always asks about the most
     * recent order.
     */
    private String orderId;
    private TextView coinRatioText;
    private TextView myWalletText;
    private RelativeLayout myWalletClick;

    /**
     * Built as a field while the activity is constructed on the main thread, so the no-argument
     * Handler binds to the main looper and handleMessage runs on the UI thread even though
     * startAlipayPay posts from its own thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // what 1 is only sent by startAlipayPay, with the SDK's raw result string in obj,
                // which PayResult parses into a status code.
                case 1: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // This status alone opens no result screen; it only starts
                    // queryAlipayPayResult, and PayResultActivity is opened from that server
                    // answer.
                    if (TextUtils.equals(resultStatus, "9000")) {//支付成功
                        queryAlipayPayResult();

                    } else {
                        // Any status other than these two leaves the screen as it is, with no
                        // message.
                        if (TextUtils.equals(resultStatus, "8000")) {//支付结果确认中
                            Toast.makeText(RechargeActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Views are set up before the loads start because both load callbacks write into
     * contentWidget, adapter and myWalletText; the item list and the balance are fetched in
     * parallel only when online, and the offline branch relies on onContentReload for a retry.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        setContentView(ResourceUtil.getLayoutId(context, "activity_recharge_layout"));
        initViews();
        if (APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadRechargeItems();
            loadCoinBalance();
        } else {
            contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(this, "net_error")), Toast.LENGTH_SHORT);
        }
        // The receiver registered here stays active until finish unregisters it, so WeChat results
        // are caught only while this screen is open.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("WXPAY");
        registerReceiver(payResultReceiver, intentFilter);
    }

    /**
     * Hooks the grid to an adapter over an empty list, which loadRechargeItems later fills through
     * setItems, and makes this activity the listener for grid taps and the wallet row.
     */
    private void initViews() {
        initActionBar();
        contentWidget = (ContentWidget) findViewById(ResourceUtil.getId(this, "content_widget"));
        contentWidget.setOnContentListener(this);
        gridView = (NoScrollGridview) findViewById(ResourceUtil.getId(context, "grid_view"));
        gridView.setItemClick(true);
        adapter = new RechargeAdapter(context, new ArrayList<RechargeItem>());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        coinRatioText = (TextView) findViewById(ResourceUtil.getId(context, "coin_ratio_text"));
        // coin_ratio is a format string resource whose placeholder is filled with
        // ReaderConstants.defaultSpeed.
        coinRatioText.setText(getString(ResourceUtil.getStringId(context, "coin_ratio"), ReaderConstants.defaultSpeed));
        myWalletText = (TextView) findViewById(ResourceUtil.getId(context, "my_wallet_text"));
        myWalletClick = (RelativeLayout) findViewById(ResourceUtil.getId(context, "my_wallet_click"));
        myWalletClick.setOnClickListener(this);

    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("充值");
        actionBar.setOnActionBarListener(this);
    }

    /**
     * Posts with no parameters and drives contentWidget: content only when the reply has ret "1"
     * and a non-empty data.items, the empty state in every other case, with a toast for network,
     * server or parse errors.
     */
    public void loadRechargeItems() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // 请求网络从网络获取数据
                String url = "https://api.reader.example/recharge/item";
                // Runs on the AsyncTask background thread; an empty or null return is treated by
                // handleRechargeItems as a failed request.
                return HttpHunter.postMap(context, url, null);
            }

            protected void onPostExecute(String result) {
                // 成功获取之后取消动画，更新adapter
                handleRechargeItems(result);
            }

            protected void handleRechargeItems(String result) {
                // The task can finish after the user has left, so views are not touched once the
                // activity is closing.
                if (isFinishing()) {
                    return;
                }
                // Fallback text for every failure; only a non-empty server msg replaces it.
                String errorMsg = getString(ResourceUtil.getStringId(context, "net_error"));
                if (TextUtils.isEmpty(result)) {
                    contentWidget.showEmpty();
                    APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        // getString also turns a numeric value into text, so both {"ret":1} and
                        // {"ret":"1"} count as success, while {"ret":"0"} goes to the error
                        // branch.
                        if (json.has("ret") && "1".equals(json.getString("ret"))) {
                            if (json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
                                json = json.getJSONObject("data");
                                if (json.has("items") && !TextUtils.isEmpty(json.getString("items"))) {
                                    contentWidget.showContent();
                                    // Gson maps the items JSON array to a RechargeItem list, and
                                    // setItems replaces whatever the grid showed before.
                                    List<RechargeItem> list = new Gson().fromJson(json.getString("items"), new TypeToken<ArrayList<RechargeItem>>() {
                                    }.getType());
                                    adapter.setItems(list);
                                } else {
                                    contentWidget.showEmpty();
                                }
                            } else {
                                contentWidget.showEmpty();
                            }
                        } else {
                            // 错误信息
                            if (json.has("msg") && !TextUtils.isEmpty(json.getString("msg"))) {
                                errorMsg = json.getString("msg");
                            }
                            APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                            contentWidget.showEmpty();
                        }
                    } catch (Exception e) {
                        // Malformed JSON or a data value that is not an object lands here and
                        // shows the generic network message with the empty state.
                        e.printStackTrace();
                        APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                        contentWidget.showEmpty();
                    }
                }
            }
        }.execute();
    }


    /**
     * Sends the uid from PreferenceStore and only ever writes myWalletText, never contentWidget,
     * so a failed balance request does not hide the packages; it is also rerun after a confirmed
     * payment to refresh the shown balance.
     */
    public void loadCoinBalance() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // 请求网络从网络获取数据
                String url = "https://api.reader.example/user/coin";
                Map<String, String> params = new HashMap<>();
                params.put("uid", PreferenceStore.getUid2(context));
                return HttpHunter.postMap(context, url, params);
            }

            protected void onPostExecute(String result) {
                handleCoinBalance(result);
            }

            protected void handleCoinBalance(String result) {
                if (isFinishing()) {
                    return;
                }
                String errorMsg = getString(ResourceUtil.getStringId(context, "net_error"));
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("ret") && "1".equals(json.getString("ret"))) {
                            if (json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
                                json = json.getJSONObject("data");
                                // A data object without coin shows 0, whereas a reply without data
                                // leaves the previous text unchanged.
                                if (json.has("coin") && !TextUtils.isEmpty(json.getString("coin"))) {
                                    Coin coin = new Gson().fromJson(json.getString("coin"), Coin.class);
                                    // coin holds a JSON object parsed into Coin; concatenating
                                    // with "" turns getMyCoins into text for setText.
                                    myWalletText.setText(coin.getMyCoins() + "");
                                } else {
                                    myWalletText.setText("0");
                                }
                            }
                        } else {
                            // 错误信息
                            if (json.has("msg") && !TextUtils.isEmpty(json.getString("msg"))) {
                                errorMsg = json.getString("msg");
                            }
                            APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        // Parse failures are only logged, so the balance keeps whatever it showed
                        // before.
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }


    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int action, View view) {

    }

    @Override
    public void onClick(View v) {
        // Compared by reference because onClick only receives views registered in initViews.
        if (myWalletClick == v) {
            startActivity(new Intent(context, MyWalletActivity.class));
        }
    }

    @Override
    public void onContentReload() {
        if (APUtil.isNetConnected(this)) {
            contentWidget.showLoading();
            loadRechargeItems();
            loadCoinBalance();
        } else {
            contentWidget.showEmpty();
            APUtil.toast(this, getString(ResourceUtil.getStringId(this, "net_error")), Toast.LENGTH_SHORT);
        }
    }

    /**
     * payItemId is final so the anonymous listener can pass it to whichever prepay request the
     * user picks.
     */
    private void showPayTypeDialog(final String payItemId) {
        new PayTypeDialog(this).build().setCancelable(true).setCanceledOnTouchOutside(true).setOnPaymentSelectListener(new PayTypeDialog.OnPaymentSelectListener() {
            @Override
            public void onAliPaySelected() {
                requestAlipayPrepay(payItemId);
            }

            @Override
            public void onWxPaySelected() {
                // No prepay order is created unless WeChat is installed and supports the API;
                // otherwise only a toast is shown.
                if (!wxApi.isWXAppInstalled()) {
                    Toast.makeText(context, getString(ResourceUtil.getStringId(context, "please_install_weixin")), Toast.LENGTH_SHORT).show();
                } else if (!wxApi.isWXAppSupportAPI()) {
                    Toast.makeText(context, getResources().getString(ResourceUtil.getStringId(context, "please_update_weixin")), Toast.LENGTH_SHORT).show();
                } else {
                    requestWxPrepay(payItemId);
                }
            }
        }).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's current list, which is the one handleRechargeItems last
        // set.
        RechargeItem item = (RechargeItem) adapter.getItems().get(position);
        showPayTypeDialog(item.getId());
    }

    /**
     * Shows a progress dialog that handleWxPrepay dismisses, sends uid and item id, and on success
     * passes the whole data object to sendWxPayRequest, which reads the signing fields from it.
     */
    private void requestWxPrepay(final String payItemId) {
        showProgressDialog(getString(ResourceUtil.getStringId(context, "prompt_info")));
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // 请求网络从网络获取数据
                String url = "https://api.reader.example/wxpay/prepay";
                Map<String, String> params = new HashMap<>();
                params.put("uid", PreferenceStore.getUid2(context));
                params.put("itemId", payItemId);
                return HttpHunter.postMap(context, url, params);
            }

            protected void onPostExecute(String result) {
                handleWxPrepay(result);
            }

            protected void handleWxPrepay(String result) {
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                String errorMsg = getString(ResourceUtil.getStringId(context, "net_error"));
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("ret") && "1".equals(json.getString("ret"))) {
                            // A success reply without data ends here with the dialog closed and no
                            // message.
                            if (json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
                                json = json.getJSONObject("data");
                                // orderId is stored before WeChat is launched because
                                // queryWxPayResult, triggered later by the broadcast, reads it.
                                orderId = json.getString("orderId");
                                sendWxPayRequest(json);
                            }
                        } else {
                            // 错误信息
                            if (json.has("msg") && !TextUtils.isEmpty(json.getString("msg"))) {
                                errorMsg = json.getString("msg");
                            }
                            APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
                }
            }
        }.execute();
    }

    /**
     * Same flow as requestWxPrepay against the Alipay endpoint, except that data.payInfo is the
     * only field handed on, to startAlipayPay.
     */
    private void requestAlipayPrepay(final String payItemId) {
        showProgressDialog(getString(ResourceUtil.getStringId(context, "prompt_info")));
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // 请求网络从网络获取数据
                String url = "https://api.reader.example/alipay/prepay";
                Map<String, String> params = new HashMap<>();
                params.put("uid", PreferenceStore.getUid2(context));
                params.put("itemId", payItemId);
                return HttpHunter.postMap(context, url, params);
            }

            protected void onPostExecute(String result) {
                handleAlipayPrepay(result);
            }

            protected void handleAlipayPrepay(String result) {
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                String errorMsg = getString(ResourceUtil.getStringId(context, "net_error"));
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("ret") && "1".equals(json.getString("ret"))) {
                            if (json.has("data") && !TextUtils.isEmpty(json.getString("data"))) {
                                json = json.getJSONObject("data");
                                // Stored before the SDK starts so queryAlipayPayResult, reached
                                // through handler, can send it as out_trade_no.
                                orderId = json.getString("orderId");
                                startAlipayPay(json.getString("payInfo"));
                            }
                        } else {
                            // 错误信息
                            if (json.has("msg") && !TextUtils.isEmpty(json.getString("msg"))) {
                                errorMsg = json.getString("msg");
                            }
                            APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
                }
            }
        }.execute();
    }


    /**
     * Copies the server's lowercase prepay keys into the PayReq fields and sends it; the result
     * does not come back from sendReq but as a "WXPAY" broadcast handled by payResultReceiver.
     */
    public void sendWxPayRequest(JSONObject json) {
        PayReq request = new PayReq();
        try {
            request.appId = json.getString("appid");
            request.partnerId = json.getString("partnerid");
            request.prepayId = json.getString("prepayid");
            request.nonceStr = json.getString("noncestr");
            request.timeStamp = json.getString("timestamp");
            request.packageValue = json.getString("package");
            request.sign = json.getString("sign");
            request.extData = "app data";
        } catch (Exception e) {
            e.printStackTrace();
        }
        wxApi.sendReq(request);
    }

    /**
     * PayTask.pay is run on a new thread, not the UI thread, and its result string is delivered
     * back through handler.
     */
    public void startAlipayPay(final String payInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(RechargeActivity.this);
                String result = payTask.pay(payInfo, true);
                Message msg = new Message();
                // what 1 matches the only case handled in handleMessage.
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Asks the server for the trade status of orderId; ret 1 refreshes the balance and opens
     * PayResultActivity with payresult true, ret 3 opens it with payresult false, and any other
     * ret, such as {"ret":"2"}, just closes the progress dialog.
     */
    private void queryWxPayResult() {
        showProgressDialog(getString(ResourceUtil.getStringId(context, "prompt_info")));
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // 请求网络从网络获取数据
                String url = "https://api.reader.example/wxpay/app_query_trade";
                Map<String, String> params = new HashMap<>();
                params.put("uid", PreferenceStore.getUid2(context));
                params.put("out_trade_no", orderId);
                return HttpHunter.postMap(context, url, params);
            }

            protected void onPostExecute(String result) {
                handleWxQuery(result);
            }

            protected void handleWxQuery(String result) {
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                String errorMsg = getString(ResourceUtil.getStringId(context, "net_error"));
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // Only a reply missing ret is treated as an error here; the msg toast is
                        // shown for that case alone.
                        if (json.has("ret")) {
                            if ("1".equals(json.getString("ret"))) {
                                loadCoinBalance();
                                Intent intent = new Intent(context, PayResultActivity.class);
                                intent.putExtra("payresult", true);
                                startActivity(intent);
                            } else if ("3".equals(json.getString("ret"))) {
                                Intent intent = new Intent(context, PayResultActivity.class);
                                intent.putExtra("payresult", false);
                                startActivity(intent);
                            }
                        } else {
                            // 错误信息
                            if (json.has("msg") && !TextUtils.isEmpty(json.getString("msg"))) {
                                errorMsg = json.getString("msg");
                            }
                            APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
                }
            }
        }.execute();
    }

    /**
     * Same status handling as queryWxPayResult against the Alipay endpoint, started from handler
     * once the SDK reports its success status; an empty reply only closes the progress dialog.
     */
    private void queryAlipayPayResult() {
        showProgressDialog(getString(ResourceUtil.getStringId(context, "prompt_info")));
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // 请求网络从网络获取数据
                String url = "https://api.reader.example/alipay/app_query_trade";
                Map<String, String> params = new HashMap<>();
                params.put("uid", PreferenceStore.getUid2(context));
                params.put("out_trade_no", orderId);
                return HttpHunter.postMap(context, url, params);
            }

            protected void onPostExecute(String result) {
                handleAlipayQuery(result);
            }

            protected void handleAlipayQuery(String result) {
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                String errorMsg = getString(ResourceUtil.getStringId(context, "net_error"));
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("ret")) {
                            if ("1".equals(json.getString("ret"))) {
                                loadCoinBalance();
                                Intent intent = new Intent(context, PayResultActivity.class);
                                intent.putExtra("payresult", true);
                                startActivity(intent);
                            } else if ("3".equals(json.getString("ret"))) {
                                Intent intent = new Intent(context, PayResultActivity.class);
                                intent.putExtra("payresult", false);
                                startActivity(intent);
                            }
                        } else {
                            // 错误信息
                            if (json.has("msg") && !TextUtils.isEmpty(json.getString("msg"))) {
                                errorMsg = json.getString("msg");
                            }
                            APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * Reads the "resp" extra with a default of 1, so a broadcast without it matches neither
     * branch; code 0 starts the server query, -1 shows a toast, and any other code is ignored.
     */
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("WXPAY".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("resp", 1);
                Log.d("mReceiver", "onPayFinish, errCode = " + errCode);
                if (errCode == 0) {
                    queryWxPayResult();
                } else if (errCode == -1) {
                    Toast.makeText(context, "无法启动微信支付！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Unregisters before super.finish and then nulls the field, so a second finish call skips
     * unregisterReceiver, which throws IllegalArgumentException for a receiver that is no longer
     * registered.
     */
    public void finish() {
        if (payResultReceiver != null) {
            unregisterReceiver(payResultReceiver);
        }
        payResultReceiver = null;
        super.finish();
    }
}
