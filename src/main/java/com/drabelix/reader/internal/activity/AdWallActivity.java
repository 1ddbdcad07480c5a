/*
 * Shows a list of native ads loaded five at a time, and rewards the user after ten clicks split
 * into two stages of five. Each tap forwards the click to the ad SDK, marks the entry as clicked,
 * and moves the progress bar. The fifth click of a stage loads a fresh batch, and finishing stage
 * two posts the uid to the server and resets progress and stage. The NativeAD loader is created
 * once and reused, and its listener refills the adapter each time a batch arrives.
 */
package com.drabelix.reader.internal.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.APPromptDialog.Builder;
import com.lanlemex.widget.OnDialogClickListener;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.AdWallAdapter;
import com.drabelix.reader.internal.entity.AdWallInfo;
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdWallActivity extends BaseActivity implements OnItemClickListener, OnActionBarListener {
    private APActionBar actionBar;
    private APPromptDialog promptDialog;

    private ProgressBar progressBar;
    private ListView adList;

    private AdWallAdapter adapter;

    /**
     * Created lazily by loadAd with a single listener, then reused for every later load.
     */
    NativeAD nativeAd;

    /**
     * Holds 1 or 2, the current stage of five clicks, and is used to offset the progress bar.
     */
    private int stage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_ad_wall_layout"));
        stage = 1;
        initList();
        loadAd();
    }

    private void initList() {
        initActionBar();
        adList = (ListView)findViewById(ResourceUtil.getId(context, "ad_list"));
        progressBar = (ProgressBar)findViewById(ResourceUtil.getId(context, "progressbar"));
        adapter = new AdWallAdapter(context, new ArrayList<AdWallInfo>());
        adList.setAdapter(adapter);
        adList.setOnItemClickListener(this);
    }

    private void initActionBar() {
        actionBar = (APActionBar)findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("广告墙");
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int action, View item) {
    }

    public void loadAd() {
        // Only the first call builds the loader, so later calls reuse the same listener and
        // placement.
        if (nativeAd == null) {
            nativeAd = new NativeAD(this, "GDT_APP_ID", "GDT_PLACEMENT_ID", new NativeAD.NativeAdListener() {
                @Override
                public void onNoAD(AdError arg0) {
                    LogUtil.e("eeee", "TencentNative onNoAD:" + arg0.getErrorMsg());
                }

                @Override
                public void onADLoaded(List<NativeADDataRef> list) {
                    List<AdWallInfo> infos = new ArrayList<AdWallInfo>();
                    for (NativeADDataRef ref : list) {
                        infos.add(new AdWallInfo(ref));
                    }
                    dismissProgressDialog();
                    if (infos.size() > 0) {
                        adapter.setAdWallInfos(infos);
                    }
                }

                @Override
                public void onADStatusChanged(NativeADDataRef arg0) {
                    LogUtil.e("eeee", "TencentNative onADStatusChanged:");
                }

                @Override
                public void onADError(NativeADDataRef arg0, AdError arg1) {
                    LogUtil.e("eeee", "TencentNative onADError:" + arg1.getErrorMsg());
                }
            });
        }
        nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);

        // Asks the SDK for up to five ads per batch, which matches the five clicks in a stage.
        nativeAd.loadAD(5);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
        int pos = position;
        AdWallInfo info = adapter.getAdWallInfos().get(pos);
        // The count is taken before this click so the stage check below can tell whether this tap
        // raised it.
        int clickedBefore = adapter.countClicked();

        // The click is reported to the SDK with the tapped row view before the entry is marked
        // with "1" and redrawn.
        info.getNativeADDataRef().onClicked(arg1);
        info.setClick("1");
        adapter.notifyDataSetChanged();

        // Requiring the count to change means re-tapping an already clicked ad, with the count
        // already at 5, does not finish the stage again.
        int clickAmount = adapter.countClicked();
        // Progress runs from 0 to 10 across both stages; for example the third click in stage 2
        // gives (2 - 1) * 5 + 3 = 8.
        progressBar.setProgress((stage - 1) * 5 + clickAmount);
        // five clicks finish a stage; finishing the second stage reports to the server and starts over
        if (clickAmount == 5 && clickAmount != clickedBefore) {
            loadAd();
            if (stage == 1) {
                stage += 1;
            } else if (stage == 2) {
                showProgressDialog("正在请求服务器...");
                reportAdClick();
                loadAd();

                // After the report is sent the bar returns to 0 and the next click starts stage 1
                // again.
                progressBar.setProgress(0);
                stage = 1;
            }
        }
    }

    /**
     * Posts the stored uid and, only when "ret" is "1", shows a one-button reward dialog. Empty
     * replies, other ret values and parse errors show nothing.
     */
    public void reportAdClick() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", PreferenceStore.getUid2(AdWallActivity.this.context));
                return HttpHunter.postMap(context, "https://api.reader.example/give/clickAd", params);
            }
            @Override
            protected void onPostExecute(String result) {
                handleReportResponse(result);
            }
            protected void handleReportResponse(String response) {
                // If the activity is finishing, the reply is ignored and the progress dialog is
                // left as it is.
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.has("ret") && "1".equals(obj.getString("ret"))) {
                            promptDialog = Builder.from(context)
                                .setMsg("您已成功获得1个快币！")
                                .setMiddleButton("确定", new OnDialogClickListener() {
                                    @Override
                                    public void onDialogClick(Dialog dialog) {
                                        if (null != dialog) {
                                            dialog.dismiss();
                                        }
                                    }
                                })
                                .create();
                            promptDialog.show();
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }
}
