/*
 * Shows an ad detail page in a WebView with a styled header and up to five share buttons, and runs
 * the share flow for that ad. onCreate reads every value from the host activity's intent.
 * onCreateView builds the header and binds one button to each entry of the sharechannel JSON
 * array. A button tap first asks the server whether this user may share; only then does share sign
 * a fresh target URL and hand it to the share implementation. The fragment is registered on
 * EventBus from onCreate to onDestroy, so shareSuccess and shareCancel receive the outcome and
 * report it with the same actionId, stored channel and target URL that the start of the share
 * used.
 */
package com.zalnonor.social.view.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlemex.http.HttpHunter;
import com.zalnonor.common.bus.EventBus;
import com.zalnonor.common.bus.Subscriber;
import com.zalnonor.common.bus.ThreadMode;
import com.zalnonor.common.constants.ZalnoNorDomain;
import com.zalnonor.common.network.ZalnoNorNetworkManager;
import com.zalnonor.common.network.RequestMap;
import com.zalnonor.common.share.ZalnoNorShareContent;
import com.zalnonor.common.share.ZalnoNorShareImp;
import com.zalnonor.common.share.ZalnoNorShareMessage;
import com.zalnonor.common.share.SharePlatform;
import com.zalnonor.common.share.ShareType;
import com.zalnonor.common.statistics.StatisticsConfig;
import com.zalnonor.common.statistics.StatisticsUtils;
import com.zalnonor.common.utils.EncryptUtil;
import com.zalnonor.common.utils.LogUtil;
import com.zalnonor.common.utils.SharedPreferenesUtil;
import com.zalnonor.social.ZalnoNorConfig;
import com.zalnonor.social.R;
import com.zalnonor.social.model.ZalnoNorCustomStyle;
import com.zalnonor.social.view.ZalnoNorMainActivity;
import com.zalnonor.social.view.ShareToast;
import com.zalnonor.social.view.dialog.ZalnoNorContentDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZalnoNorDetailFragment extends ZalnoNorBaseWebViewFragment implements View.OnClickListener {
    private String appId;
    private String adSpaceId;
    private String rewardUrl;
    private String offerUnit;
    private String firstLineOne;
    private String firstLineTwo;
    private String secondLineOne;
    private String successLine;
    private String shareChannel;
    private String adId;
    /**
     * Unsigned share link, taken once from shareContent in onCreate; share always builds on this
     * base rather than on shareContent.mTargetUrl, so repeated shares never stack actId and t
     * parameters.
     */
    private String targetUrl;
    private ZalnoNorShareContent shareContent;
    private TextView shareTv1, shareTv2, shareTv3, shareTv4, shareTv5;
    /**
     * Share buttons in on-screen order; channel array entry i is bound to element i, so an entry
     * past the fifth makes get(i) throw inside bindShareItem's catch and is skipped.
     */
    private List<TextView> shareTvList;

    /**
     * Success prompt from the most recent validated actValidation response; null until then, and
     * shareSuccess falls back to a toast when it is null or lacks a content key.
     */
    private JSONObject donePrompt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here and unregistration in onDestroy keep shareSuccess and shareCancel
        // receiving events for the whole life of the fragment.
        EventBus.getDefault().register(this);
        shareTvList = new ArrayList<>();
        // Every value comes from the host activity's intent; absent extras stay null, except the
        // unit, which becomes an empty string.
        appId = context.getIntent().getStringExtra("appId");
        adSpaceId = context.getIntent().getStringExtra("adSpaceId");
        userId = context.getIntent().getStringExtra("userId");
        url = context.getIntent().getStringExtra("url");
        rewardUrl = context.getIntent().getStringExtra("reward_url");
        String temUnit = context.getIntent().getStringExtra("offer_unit");
        offerUnit = (TextUtils.isEmpty(temUnit)) ? "" : temUnit;
        firstLineOne = context.getIntent().getStringExtra("firstline_one");
        firstLineTwo = context.getIntent().getStringExtra("firstline_two");
        secondLineOne = context.getIntent().getStringExtra("secondline_one");
        successLine = context.getIntent().getStringExtra("success_line");
        shareChannel = context.getIntent().getStringExtra("sharechannel");
        adId = context.getIntent().getStringExtra("adId");
        shareContent = (ZalnoNorShareContent) context.getIntent().getSerializableExtra("shareContent");
        // The shareContent extra has to be present, because its field is read straight away.
        targetUrl = shareContent.mTargetUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ad_public_fragment_ad_content, container, false);
        // Any failure while binding views or starting the load is logged, and the inflated view is
        // still returned, possibly only partly set up.
        try {
            ad_public_wv = (WebView) view.findViewById(R.id.ad_public_detail_wv);
            loadingHtmlPbar = (ProgressBar) view.findViewById(R.id.ad_public_detail_loading_html_pbar);

            RelativeLayout forward_rl = (RelativeLayout) view.findViewById(R.id.ad_public_detail_forward_rl);
            forward_rl.setOnClickListener(this);
            LinearLayout forward_ll = (LinearLayout) view.findViewById(R.id.ad_public_detail_forward_ll);

            RelativeLayout pageTitleRl = (RelativeLayout) view.findViewById(R.id.ad_public_detail_title_rl);
            // The colour is a string parsed by Color.parseColor; a value it cannot parse throws,
            // and the outer catch then skips everything after this line.
            pageTitleRl.setBackgroundColor(Color.parseColor(ZalnoNorCustomStyle.getInstance().pageTitleBackgroundColor));

            ImageView iv_logo = (ImageView) view.findViewById(R.id.ad_public_detail_firstline_logo_iv);
            TextView tv_firstline_one = (TextView) view.findViewById(R.id.ad_public_detail_firstline_one_tv);
            TextView tv_firstline_two = (TextView) view.findViewById(R.id.ad_public_detail_firstline_two_tv);
            TextView tv_secondline_one = (TextView) view.findViewById(R.id.ad_public_detail_secondline_one_tv);
            ImageView iv_open = (ImageView) view.findViewById(R.id.ad_public_detail_forward_open_iv);

            tv_firstline_one.setText(firstLineOne);
            tv_firstline_two.setText(firstLineTwo);
            // With no second line the header shows only the logo. With one, it shows that text
            // plus the open arrow, and onClick applies the same test to decide whether a header
            // tap opens rewardUrl.
            if (TextUtils.isEmpty(secondLineOne)) {
                iv_logo.setVisibility(View.VISIBLE);
                iv_open.setVisibility(View.GONE);
                tv_secondline_one.setVisibility(View.GONE);
            } else {
                iv_logo.setVisibility(View.GONE);
                iv_open.setVisibility(View.VISIBLE);
                tv_secondline_one.setVisibility(View.VISIBLE);
                tv_secondline_one.setText(secondLineOne);
            }

            shareTv1 = (TextView) view.findViewById(R.id.ad_public_share_tv1);
            shareTv2 = (TextView) view.findViewById(R.id.ad_public_share_tv2);
            shareTv3 = (TextView) view.findViewById(R.id.ad_public_share_tv3);
            shareTv4 = (TextView) view.findViewById(R.id.ad_public_share_tv4);
            shareTv5 = (TextView) view.findViewById(R.id.ad_public_share_tv5);

            shareTv1.setOnClickListener(this);
            shareTv2.setOnClickListener(this);
            shareTv3.setOnClickListener(this);
            shareTv4.setOnClickListener(this);
            shareTv5.setOnClickListener(this);

            shareTvList.add(shareTv1);
            shareTvList.add(shareTv2);
            shareTvList.add(shareTv3);
            shareTvList.add(shareTv4);
            shareTvList.add(shareTv5);

            // 分享渠道
            if (!TextUtils.isEmpty(shareChannel)) {
                try {
                    // A null or empty sharechannel skips this block, leaving all five buttons
                    // unbound and without a tag.
                    JSONArray channelArray = new JSONArray(shareChannel);
                    // Unused buttons are made INVISIBLE rather than GONE, so the others keep their
                    // positions. For example, three channels hide tv4 and tv5 and bind tv1 to tv3.
                    // An empty array hides the whole share area, and more than five entries hide
                    // nothing.
                    if (channelArray.length() == 4) {
                        shareTv5.setVisibility(View.INVISIBLE);
                    } else if (channelArray.length() == 3) {
                        shareTv4.setVisibility(View.INVISIBLE);
                        shareTv5.setVisibility(View.INVISIBLE);
                    } else if (channelArray.length() == 2) {
                        shareTv3.setVisibility(View.INVISIBLE);
                        shareTv4.setVisibility(View.INVISIBLE);
                        shareTv5.setVisibility(View.INVISIBLE);
                    } else if (channelArray.length() == 1) {
                        shareTv2.setVisibility(View.INVISIBLE);
                        shareTv3.setVisibility(View.INVISIBLE);
                        shareTv4.setVisibility(View.INVISIBLE);
                        shareTv5.setVisibility(View.INVISIBLE);
                    } else if (channelArray.length() == 0) {
                        forward_rl.setVisibility(View.INVISIBLE);
                        forward_ll.setVisibility(View.INVISIBLE);
                    }

                    for (int i = 0; i < channelArray.length(); i++) {
                        bindShareItem(channelArray, i);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ImageButton ibBack = (ImageButton) view.findViewById(R.id.ad_public_detail_return_imgBtn);
            ibBack.setImageResource(ZalnoNorCustomStyle.getInstance().pageTitleBackButtonImage);
            ibBack.setOnClickListener(this);

            // initWebView, from the base fragment, is called before the client is set and the page
            // is loaded; the URL passes through HttpHunter.route and is sent with the network
            // manager's headers.
            initWebView();
            ad_public_wv.setWebViewClient(new BaseWebViewClient());
            ad_public_wv.loadUrl(HttpHunter.route(this.url), ZalnoNorNetworkManager.getInstance().getHeaders());
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports the close event with the ad identifiers before the bus registration is dropped.
        StatisticsUtils.getInstance().uploadPoint(StatisticsConfig.AD_DETAIL_CLOSE, adSpaceId, adId);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ad_public_detail_return_imgBtn) {
            context.finish();
        } else if (v.getId() == R.id.ad_public_detail_forward_rl) {
            // A header tap does nothing unless a second line was supplied, which matches the
            // header layout chosen in onCreateView.
            if (!TextUtils.isEmpty(secondLineOne)) {
                Intent intent = new Intent(context, ZalnoNorMainActivity.class);
                intent.putExtra("url", rewardUrl);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.ad_public_share_tv1 || v.getId() == R.id.ad_public_share_tv2
                || v.getId() == R.id.ad_public_share_tv3 || v.getId() == R.id.ad_public_share_tv4 || v.getId() == R.id.ad_public_share_tv5) {
            // All five share buttons go through onShareClick, which later reads the channel from
            // the tapped view's tag.
            onShareClick(v);
        }
    }

    /**
     * Stores the channel object as the button's tag for share to read, then sets the label and top
     * icon from the object's id. Ids 1 to 5 map to the same platforms as in share; any other id
     * keeps the tag but leaves the layout's text and icon. A bad entry is caught here and affects
     * only its own button.
     */
    private void bindShareItem(JSONArray channelArray, int i) {
        try {
            JSONObject shareObject = channelArray.getJSONObject(i);
            int type = shareObject.optInt("id");
            shareTvList.get(i).setTag(shareObject);
            switch (type) {
                case 1:
                    shareTvList.get(i).setText("微信群");
                    shareTvList.get(i).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.ad_public_wechat), null, null);
                    break;
                case 2:
                    shareTvList.get(i).setText("朋友圈");
                    shareTvList.get(i).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.ad_public_wechat_circle), null, null);
                    break;
                case 3:
                    shareTvList.get(i).setText("QQ群");
                    shareTvList.get(i).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.ad_public_share_qq), null, null);
                    break;
                case 4:
                    shareTvList.get(i).setText("QQ空间");
                    shareTvList.get(i).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.ad_public_share_qzone), null, null);
                    break;
                case 5:
                    shareTvList.get(i).setText("微博");
                    shareTvList.get(i).setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.ad_public_sina), null, null);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs one share and dispatches it. An open_mode of "2", the default, uses
     * SharePlatform.SYSTEM; "1" picks a platform by id. An id outside 1 to 5, or any other
     * open_mode, sends nothing, although START_SHARE has already been reported by then.
     */
    private void share(JSONObject shareObject) {
        // 添加分享数据加密串和拼接actId=“”&t等参数
        String currentTime = Long.toString(System.currentTimeMillis());// 获取当前系统时间  最后一个参数t
        String appIdSecret = ZalnoNorConfig.getInstance().getAppSecret() + "YOUR_SIGN_SALT";
        String securityString = EncryptUtil.encryptMD5ToString(appIdSecret);
        // actionId is a SHA-1 of app id, ad space id, ad id, user id, an MD5 of the app secret
        // with a fixed suffix, and the timestamp, so every tap yields a new value; this inherited
        // field is what DONE_SHARE and CANCEL_SHARE later report.
        actionId = EncryptUtil.encryptSHA1ToString(ZalnoNorConfig.getInstance().getAppId() + adSpaceId + adId + ZalnoNorConfig.getInstance().getUserId() + securityString + currentTime);
        // The parameters are joined with '?' and '&', so base link L becomes
        // L?actId=<actionId>&t=<millis>.
        shareContent.mTargetUrl = targetUrl + "?actId=" + actionId + "&t=" + currentTime;

        int share_channel = shareObject.optInt("id");
        String open_mode = shareObject.optString("open_mode", "2");
        StatisticsUtils.getInstance().uploadPoint(StatisticsConfig.START_SHARE, adSpaceId, adId, actionId, Integer.toString(share_channel), shareContent.mTargetUrl);
        // 保存分享渠道
        SharedPreferenesUtil.setString(context, "share_chanel", Integer.toString(share_channel));
        if ("1".equals(open_mode)) {
            switch (share_channel) {
                case 1:
                    ZalnoNorShareImp.share(context, SharePlatform.WECHAT, ShareType.WEBPAGE, shareContent);
                    break;
                case 2:
                    ZalnoNorShareImp.share(context, SharePlatform.WECHAT_CIRCLE, ShareType.WEBPAGE, shareContent);
                    break;
                case 3:
                    ZalnoNorShareImp.share(context, SharePlatform.QQ, ShareType.WEBPAGE, shareContent);
                    break;
                case 4:
                    ZalnoNorShareImp.share(context, SharePlatform.QZONE, ShareType.WEBPAGE, shareContent);
                    break;
                case 5:
                    ZalnoNorShareImp.share(context, SharePlatform.SINA, ShareType.WEBPAGE, shareContent);
                    break;
            }
        } else if ("2".equals(open_mode)) {
            ZalnoNorShareImp.share(context, SharePlatform.SYSTEM, ShareType.WEBPAGE, shareContent);
        }
    }

    /**
     * Runs on the main thread. Reports DONE_SHARE, then shows donePrompt as a dialog whose button
     * opens its gotourl, or shows a plain success toast when no prompt with content was returned.
     */
    @Subscriber(mode = ThreadMode.MAIN)
    public void shareSuccess(ZalnoNorShareMessage.ShareSuccess shareSuccess) {
        StatisticsUtils.getInstance().uploadPoint(StatisticsConfig.DONE_SHARE, adSpaceId, adId, actionId, SharedPreferenesUtil.getString(context, "share_chanel"), shareContent.mTargetUrl);
        if (donePrompt != null && donePrompt.has("content")) {
            ZalnoNorContentDialog dialog = new ZalnoNorContentDialog(getActivity());
            dialog.show();
            dialog.loadImage(donePrompt.optString("img"));
            dialog.setButtonText(donePrompt.optString("buttonText"));
            dialog.loadHtml(donePrompt.optString("content"));
            dialog.setClickListener(new ZalnoNorContentDialog.DialogClickListener() {
                @Override
                public void onConfirm() {
                    // donePrompt is read when the button is tapped, so a later validated share
                    // that replaces it also changes where this button leads.
                    openUrl(donePrompt.optString("gotourl"));
                }
            });
        } else {
            ShareToast.showSuccess(context);
        }
    }


    /**
     * Opens the URL in a new ZalnoNorMainActivity that carries this fragment's app, ad space, user
     * and unit values; a null or empty URL does nothing, so confirming a prompt without gotourl
     * causes no navigation.
     */
    private void openUrl(String gotourl) {
        if (!TextUtils.isEmpty(gotourl)) {
            Intent intent = new Intent(getActivity(), ZalnoNorMainActivity.class);
            intent.putExtra("appId", appId);
            intent.putExtra("adSpaceId", adSpaceId);
            intent.putExtra("userId", userId);
            intent.putExtra("url", gotourl);
            intent.putExtra("offer_unit", offerUnit);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Shows a share-cancelled toast and reports CANCEL_SHARE with the same actionId, stored
     * channel and target URL that START_SHARE used.
     */
    @Subscriber(mode = ThreadMode.MAIN)
    public void shareCancel(ZalnoNorShareMessage.ShareCancel shareCancel) {
        ShareToast.showMessage(context, "已取消分享");
        StatisticsUtils.getInstance().uploadPoint(StatisticsConfig.CANCEL_SHARE, adSpaceId, adId, actionId,
                SharedPreferenesUtil.getString(context, "share_chanel"), shareContent.mTargetUrl);
    }

    public static String getName() {
        return "ZalnoNorDetailFragment";
    }

    /**
     * Asks the server whether this user may share before anything is sent, with a GET to BASE_URL
     * + apps/{appId}/adSpaces/{adSpaceId}/ads/{adId}/actValidation carrying userId. When
     * actValid.validate is true, the tapped button's tagged channel is shared and donePrompt is
     * replaced from the response. Otherwise actValid.prompt is shown as a dialog whose button
     * opens its gotourl. An empty response, unparseable JSON or an error callback only leads to
     * logging.
     */
    protected void onShareClick(final View v) {
        StringBuffer actUrl = new StringBuffer();
        actUrl.append(ZalnoNorDomain.BASE_URL).append("apps/").append(appId)
                .append("/adSpaces/").append(adSpaceId).append("/ads/").append(adId).append("/actValidation");
        RequestMap requestMap = new RequestMap();
        requestMap.put("userId", userId);
        ZalnoNorNetworkManager.getInstance().enquneGetRequest(actUrl.toString(), requestMap, new ZalnoNorNetworkManager.RequestListener() {
            @Override
            public void onSuccess(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        JSONObject actObject = jObject.optJSONObject("actValid");
                        if (actObject.optBoolean("validate")) {
                            JSONObject shareObject = (JSONObject) v.getTag();
                            share(shareObject);
                            donePrompt = jObject.optJSONObject("donePrompt");
                        } else {
                            final JSONObject promptObject = actObject.optJSONObject("prompt");

                            ZalnoNorContentDialog dialog = new ZalnoNorContentDialog(getActivity());
                            dialog.show();
                            dialog.loadImage(promptObject.optString("img"));
                            dialog.setButtonText(promptObject.optString("buttonText"));
                            dialog.loadHtml(promptObject.optString("content"));
                            dialog.setClickListener(new ZalnoNorContentDialog.DialogClickListener() {
                                @Override
                                public void onConfirm() {
                                    openUrl(promptObject.optString("gotourl"));
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onError(String error) {
                LogUtil.e(error);
            }
        });
    }


}
