/*
 * Drives the account tab: it swaps between signed-out and signed-in layouts, and sends each tapped
 * row to its own activity, with signed-out users sent to the sign-in screen for gated rows. Each
 * resume reads the locally stored user and greys out or enables member rows. For a signed-in user
 * it starts a profile request, whose reply is stored locally before the header is redrawn from it,
 * and a coin-balance request. Remote app config is cached in PreferenceStore and parsed to decide
 * whether the withdrawal row shows and which page it opens. Monthly check-in is a chain: fetch
 * this month's list, show it in a dialog, submit on confirm, then show a success dialog.
 */
package com.drabelix.reader.internal.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnonor.social.controller.ZalnoNorOffer;
import com.zalnonor.social.controller.ZalnoNorTaskWall;
import com.zalnonor.social.listener.ZalnoNorGetOfferListener;
import com.zalnonor.social.listener.ZalnoNorTaskWallListener;
import com.lanlemex.http.HttpHunter;
import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.SuccessSigninDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.activity.AskBookActivity;
import com.drabelix.reader.internal.activity.BookHistoryActivity;
import com.drabelix.reader.internal.activity.EarnExplainActivity;
import com.drabelix.reader.internal.activity.EditInformationActivity;
import com.drabelix.reader.internal.activity.InvitingFriendsActivity;
import com.drabelix.reader.internal.activity.MyMessageActivity;
import com.drabelix.reader.internal.activity.MyPostActivity;
import com.drabelix.reader.internal.activity.MyPrivilegeActivity;
import com.drabelix.reader.internal.activity.MyWalletActivity;
import com.drabelix.reader.internal.activity.RechargeActivity;
import com.drabelix.reader.internal.activity.SettingActivity;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.activity.UserBookListActivity;
import com.drabelix.reader.internal.activity.UserFollowListActivity;
import com.drabelix.reader.internal.activity.WebViewActivity;
import com.drabelix.reader.internal.entity.AppConfiInfo;
import com.drabelix.reader.internal.entity.Coin;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.KtUserInfoRequest;
import com.drabelix.reader.internal.json.response.KtUserInfoResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.widget.CircleImageView;
import com.drabelix.reader.internal.widget.SigninListDialog;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own view taps through onClick and the profile reply through onAsyncTaskFinish; the
 * other requests use anonymous AsyncTasks whose onPostExecute callbacks run on the main thread.
 */
public class MeFragment extends BaseFragment implements View.OnClickListener, APAsyncTask.OnAsyncTaskListener{

    private RelativeLayout messageLayout;
    private RelativeLayout postsLayout;
    private ImageView postsIcon;
    private TextView postsText;
    private RelativeLayout walletLayout;
    private ImageView walletIcon;
    private TextView walletText;
    private RelativeLayout vipLayout;
    private ImageView vipIcon;
    private TextView vipText;
    private RelativeLayout historyLayout;
    private RelativeLayout settingLayout;
    private RelativeLayout notLoggedInLayout;
    private RelativeLayout userInfoLayout;
    private ImageView portraitImage;
    private TextView usernameText;
    private TextView signText;
    private TextView attentionText;
    private TextView fansText;
    private TextView bookListText;
    private LinearLayout attentionLayout;
    private LinearLayout fansLayout;
    private LinearLayout bookListLayout;
    private TextView monthSigninButton;
    private TextView earnMoneyText;
    private TextView rechargeText;
    private TextView moneyText;
    private View newMessageView;
    private TextView withdrawalsText;
    private RelativeLayout withdrawalsLayout;
    private LinearLayout checkInLayout;
    private RelativeLayout invitingFriendsLayout;
    private APActionBar actionBar;
    /**
     * Withdrawal page address, set by loadEncashUrl from the cached config and read only when the
     * withdrawal row is tapped; it stays null until an encashUrl entry has been parsed.
     */
    private String encashUrl;
    private TextView bindText;
    private RelativeLayout askBookLayout;

    /**
     * Built in initTaskWall from the application context and kept for the life of the fragment.
     */
    private ZalnoNorTaskWall taskWall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up by name at run time through ResourceUtil, so every
        // name string here must match the resource files exactly; the compiler does not check
        // them.
        View layout = inflater.inflate(ResourceUtil.getLayoutId(getActivity(),"fragment_tab_me_layout"), container, false);
        initViews(layout);
        return layout;
    }

    /**
     * Sets the title bar without an up arrow and also starts the task wall, so the task-wall
     * client is created again on every onCreateView.
     */
    private void initActionBar(View layout){
        actionBar = (APActionBar) layout.findViewById(ResourceUtil.getId(getActivity(),"action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle("我的");
        initTaskWall();
    }

    /**
     * Binds every view field and makes this fragment their click handler; withdrawalsLayout is
     * left out here and gets its listener only from loadEncashUrl when the row is shown.
     */
    private void initViews(View layout){
        initActionBar(layout);
        messageLayout = (RelativeLayout) layout.findViewById(ResourceUtil.getId(getActivity(),"message_click"));
        postsLayout = (RelativeLayout) layout.findViewById(ResourceUtil.getId(getActivity(),"posts_click"));
        postsIcon = (ImageView) layout.findViewById(ResourceUtil.getId(getActivity(),"posts_icon"));
        postsText = (TextView) layout.findViewById(ResourceUtil.getId(getActivity(),"posts_text"));
        walletLayout = (RelativeLayout) layout.findViewById(ResourceUtil.getId(getActivity(),"wallet_click"));
        walletIcon = (ImageView) layout.findViewById(ResourceUtil.getId(getActivity(),"wallet_icon"));
        walletText = (TextView) layout.findViewById(ResourceUtil.getId(getActivity(),"wallet_text"));
        vipLayout = (RelativeLayout) layout.findViewById(ResourceUtil.getId(getActivity(),"vip_click"));
        vipIcon = (ImageView) layout.findViewById(ResourceUtil.getId(getActivity(),"vip_icon"));
        vipText = (TextView) layout.findViewById(ResourceUtil.getId(getActivity(),"vip_text"));
        historyLayout = (RelativeLayout) layout.findViewById(ResourceUtil.getId(getActivity(),"history_click"));
        settingLayout = (RelativeLayout) layout.findViewById(ResourceUtil.getId(getActivity(),"setting_click"));
        notLoggedInLayout = (RelativeLayout) layout.findViewById(ResourceUtil.getId(getActivity(),"layout_not_logged_in"));
        userInfoLayout = (RelativeLayout) layout.findViewById(ResourceUtil.getId(getActivity(),"layout_user_info_in"));
        portraitImage = (CircleImageView) layout.findViewById(ResourceUtil.getId(getActivity(),"image_view_portrait"));
        usernameText = (TextView) layout.findViewById(ResourceUtil.getId(getActivity(),"text_view_username"));
        signText = (TextView) layout.findViewById(ResourceUtil.getId(getActivity(),"text_view_sign"));
        attentionText = (TextView) layout.findViewById(ResourceUtil.getId(getActivity(),"text_view_attention"));
        fansText = (TextView) layout.findViewById(ResourceUtil.getId(getActivity(),"text_view_fans"));
        bookListText = (TextView) layout.findViewById(ResourceUtil.getId(getActivity(),"text_view_book_list"));
        attentionLayout = (LinearLayout) layout.findViewById(ResourceUtil.getId(getActivity(),"attention_click"));
        fansLayout = (LinearLayout) layout.findViewById(ResourceUtil.getId(getActivity(),"fans_click"));
        bookListLayout = (LinearLayout) layout.findViewById(ResourceUtil.getId(getActivity(), "book_list_click"));
        monthSigninButton = (TextView) layout.findViewById(ResourceUtil.getId(getActivity(),"month_signin_btn"));
        earnMoneyText = (TextView) layout.findViewById(ResourceUtil.getId(getActivity(),"earn_money"));
        rechargeText = (TextView) layout.findViewById(ResourceUtil.getId(getActivity(),"recharge_click"));
        moneyText = (TextView) layout.findViewById(ResourceUtil.getId(getActivity(),"money_text"));
        newMessageView = layout.findViewById(ResourceUtil.getId(getActivity(),"has_new_view"));
        withdrawalsText = (TextView) layout.findViewById(ResourceUtil.getId(getActivity(), "withdrawals_text"));
        withdrawalsLayout = (RelativeLayout) layout.findViewById(ResourceUtil.getId(getActivity(), "withdrawals_click"));
        checkInLayout = (LinearLayout) layout.findViewById(ResourceUtil.getId(getActivity(),"check_in_click"));
        invitingFriendsLayout = (RelativeLayout) layout.findViewById(ResourceUtil.getId(getActivity(),"inviting_friends_click"));
        bindText = (TextView) layout.findViewById(ResourceUtil.getId(getActivity(), "bind_text"));
        askBookLayout = (RelativeLayout) layout.findViewById(ResourceUtil.getId(getActivity(), "ask_book_click"));

        // onClick dispatches by comparing view identity, so any view registered here needs a
        // matching branch there.
        messageLayout.setOnClickListener(this);
        postsLayout.setOnClickListener(this);
        walletLayout.setOnClickListener(this);
        vipLayout.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        notLoggedInLayout.setOnClickListener(this);
        userInfoLayout.setOnClickListener(this);
        attentionLayout.setOnClickListener(this);
        fansLayout.setOnClickListener(this);
        bookListLayout.setOnClickListener(this);
        earnMoneyText.setOnClickListener(this);
        rechargeText.setOnClickListener(this);
        moneyText.setOnClickListener(this);
        checkInLayout.setOnClickListener(this);
        invitingFriendsLayout.setOnClickListener(this);
        askBookLayout.setOnClickListener(this);
    }

    @Override
    public void onResume(boolean isResumeFromPaused) {
        UserInfo userInfo = UserInfo.readFromLocal(getActivity());
        // updateLoginState runs before the requests start, so the layout is already in its
        // signed-in shape when their results arrive.
        updateLoginState(userInfo.isLogin());
        if (userInfo.isLogin()) {
            // The bind hint is hidden only when the stored username has exactly 11 characters; a
            // 10- or 12-character name, an empty one, or a signed-out user keeps it visible.
            if(!TextUtils.isEmpty(userInfo.getUsername()) && userInfo.getUsername().length() == 11) {
                bindText.setVisibility(View.GONE);
            } else {
                bindText.setVisibility(View.VISIBLE);
            }
            // The profile request and the coin request run in parallel and neither waits for the
            // other.
            requestUserInfo(userInfo);
            refreshCoins();
        } else {
            bindText.setVisibility(View.VISIBLE);
        }
        // The unread dot shows if either the notice flag or the message flag is set; tapping the
        // message row clears both together.
        if(PreferenceStore.hasNewNotice(getActivity()) || PreferenceStore.hasNewMessage(getActivity())) {
            newMessageView.setVisibility(View.VISIBLE);
        } else {
            newMessageView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the profile request for the stored uid through SimpleJsonTask with this fragment as
     * listener, so the parsed KtUserInfoResponse comes back in onAsyncTaskFinish; a null info
     * sends nothing.
     */
    private void requestUserInfo(UserInfo info) {
        if(info != null) {
            KtUserInfoRequest request = new KtUserInfoRequest(getActivity());
            request.setUid(info.getUid());
            SimpleJsonTask.from(getActivity(), null, this)
                    .configAndExecute(request, KtUserInfoResponse.class);
        }
    }

    @Override
    public void onAsyncTaskFinish(String s, Object o) {
        if(getActivity() != null && !getActivity().isFinishing()) {
            KtUserInfoResponse response = (KtUserInfoResponse) o;
            handleUserInfoResponse(response);
        }
    }

    /**
     * The profile endpoint signals success with ret "0" plus a non-empty uid, unlike the other
     * endpoints in this class, which expect "1"; any other reply leaves the stored user and the
     * views unchanged.
     */
    private void handleUserInfoResponse(KtUserInfoResponse response) {
        if(response != null && "0".equals(response.getRet())
                && !TextUtils.isEmpty(response.getUid())) {
            // The reply is persisted first and the views are then read back from local storage, so
            // the header always reflects what was stored.
            UserInfo.fromKtUserInfo(getActivity(),response).writeIntoLocal(getActivity());
            refreshUserInfoViews();
        }
    }

    private void refreshUserInfoViews() {
        UserInfo userInfo = UserInfo.readFromLocal(getActivity());
        // Resets to the default icon before loading, so a missing or failed remote image never
        // leaves the previous user's portrait in place.
        portraitImage.setImageDrawable(getActivity().getResources().getDrawable(
                ResourceUtil.getDrawableId(getActivity(), "icon_man")));
        // An empty image path becomes null, so Picasso has nothing to load and the default icon
        // set just above stays; NO_CACHE skips the cache lookup so an edited portrait is fetched
        // fresh.
        Picasso.with(getActivity())
                .load(TextUtils.isEmpty(userInfo.getImage()) ? null : userInfo.getImage())
                .noPlaceholder()
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(portraitImage);
        usernameText.setText(userInfo.getNickname());
        // Falls back to the default signature string when the stored one is empty.
        if(!TextUtils.isEmpty(userInfo.getPersonalizedsignature())) {
            signText.setText(userInfo.getPersonalizedsignature());
        } else {
            signText.setText(getActivity().getResources().getString(ResourceUtil.getStringId(getActivity(), "user_sign_default")));
        }
        attentionText.setText(userInfo.getAttentioncount());
        fansText.setText(userInfo.getFanscount());
        bookListText.setText(userInfo.getBooklistcount());
    }

    /**
     * Toggles the header between its signed-out and signed-in layouts and enables or greys out
     * member-only rows; clickability is switched along with the icons and colours, so a greyed row
     * ignores taps even though its listener stays set.
     */
    public void updateLoginState(boolean isLogin) {
        if (isLogin) {
            notLoggedInLayout.setVisibility(View.GONE);
            userInfoLayout.setVisibility(View.VISIBLE);
            postsIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(), "me_posts"));
            postsText.setTextColor(getResources().getColor(ResourceUtil.getColorId(getActivity(),"black_02")));
            postsLayout.setClickable(true);
            walletIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(), "me_wallet"));
            walletText.setTextColor(getResources().getColor(ResourceUtil.getColorId(getActivity(),"black_02")));
            walletLayout.setClickable(true);
            vipIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(), "me_vip"));
            vipText.setTextColor(getResources().getColor(ResourceUtil.getColorId(getActivity(),"black_02")));
            vipLayout.setClickable(true);
            attentionLayout.setClickable(true);
            fansLayout.setClickable(true);
            bookListLayout.setClickable(true);
            rechargeText.setVisibility(View.VISIBLE);
            // An empty cached config triggers a fetch, which ends by calling loadEncashUrl itself;
            // otherwise the cache is parsed right away. This branch never shows the withdrawal row
            // directly; only loadEncashUrl can make it visible.
            if(TextUtils.isEmpty(PreferenceStore.getAppConfig(getActivity()))) {
                fetchAppConfig();
            } else {
                loadEncashUrl();
            }
        } else {
            userInfoLayout.setVisibility(View.GONE);
            notLoggedInLayout.setVisibility(View.VISIBLE);
            postsIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(), "me_posts_un"));
            postsText.setTextColor(getResources().getColor(ResourceUtil.getColorId(getActivity(),"gray_02")));
            postsLayout.setClickable(false);
            walletIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(), "me_wallet_un"));
            walletText.setTextColor(getResources().getColor(ResourceUtil.getColorId(getActivity(),"gray_02")));
            walletLayout.setClickable(false);
            vipIcon.setImageResource(ResourceUtil.getMipMapId(getActivity(), "me_vip_un"));
            vipText.setTextColor(getResources().getColor(ResourceUtil.getColorId(getActivity(),"gray_02")));
            vipLayout.setClickable(false);
            // Counters are reset to "0" so the previous user's numbers are not left on screen
            // after sign-out.
            attentionText.setText("0");
            fansText.setText("0");
            bookListText.setText("0");
            attentionLayout.setClickable(false);
            fansLayout.setClickable(false);
            bookListLayout.setClickable(false);
            rechargeText.setVisibility(View.GONE);
            withdrawalsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the cached config, a JSON array of name/value entries, and applies two of them:
     * encashUrl sets the withdrawal page and isShowEncash decides whether the row is visible. With
     * no cached config nothing changes, not even the row's current visibility.
     */
    public void loadEncashUrl() {
        String appConfig = PreferenceStore.getAppConfig(getActivity());
        boolean isShowEncash = false;
        if(!TextUtils.isEmpty(appConfig)) {
            // Entries with other names are ignored; if a name repeats, the last encashUrl wins and
            // any isShowEncash entry of "1" turns the row on.
            List<AppConfiInfo> configs = new Gson().fromJson(appConfig, new TypeToken<ArrayList<AppConfiInfo>>(){}.getType());
            for(AppConfiInfo configInfo : configs) {
                if("encashUrl".equals(configInfo.getConfigname())) {
                    encashUrl = configInfo.getConfigvalue();
                    if(!encashUrl.contains("http://") && !encashUrl.contains("https://")) {
                        encashUrl = "http://"+encashUrl;
                    }
                } else if("isShowEncash".equals(configInfo.getConfigname())) {
                    // Only the exact value "1" counts; "true", "01" or an empty value leave the
                    // flag false and the row hidden.
                    if (!TextUtils.isEmpty(configInfo.getConfigvalue()) && "1".equals(configInfo.getConfigvalue())) {
                        isShowEncash = true;
                    }
                }
            }
            if(isShowEncash) {
                withdrawalsLayout.setVisibility(View.VISIBLE);
                // The listener is attached only here, so the row responds to taps only after the
                // config has asked for it to be shown.
                withdrawalsLayout.setOnClickListener(this);
            } else {
                withdrawalsLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Opening messages first clears both unread flags, hides this screen's dot and the tab dot
        // in the host activity, then opens the message list.
        if(messageLayout == v) {
            PreferenceStore.setHasNewNotice(getActivity(), false);
            PreferenceStore.setHasNewMessage(getActivity(), false);
            newMessageView.setVisibility(View.GONE);
            // The cast assumes the host activity is a TabHostActivity.
            if(getActivity() != null) {
                ((TabHostActivity)getActivity()).setHasNewViewVisible(false);
            }
            startActivity(new Intent(getActivity(), MyMessageActivity.class));
        } else if(postsLayout == v) {
            startActivity(new Intent(getActivity(), MyPostActivity.class));
        } else if(walletLayout == v) {
            startActivity(new Intent(getActivity(), MyWalletActivity.class));
        } else if(vipLayout == v) {
            startActivity(new Intent(getActivity(), MyPrivilegeActivity.class));
        } else if(historyLayout == v) {
            startActivity(new Intent(getActivity(), BookHistoryActivity.class));
        } else if(settingLayout == v) {
            startActivity(new Intent(getActivity(), SettingActivity.class));
        } else if(notLoggedInLayout == v) {
            Intent intent = new Intent(getActivity(), SignActivity.class);
            intent.putExtra("todo", "todo_sign_in");
            startActivity(intent);
        } else if(userInfoLayout == v) {
            startActivity(new Intent(getActivity(), EditInformationActivity.class));
        } else if(attentionLayout == v) {
            // The follow list and the fans list share one activity; the "mode" extra picks which
            // list it shows.
            Intent toAttention = new Intent(getActivity(), UserFollowListActivity.class);
            toAttention.putExtra("mode", "mode_attention");
            startActivity(toAttention);
        } else if(fansLayout == v) {
            Intent toFans = new Intent(getActivity(), UserFollowListActivity.class);
            toFans.putExtra("mode", "mode_fans");
            startActivity(toFans);
        } else if(bookListLayout == v) {
            Intent intent = new Intent(getActivity(), UserBookListActivity.class);
            // Passes the uid of the locally stored user, so the book list shown is the current
            // user's own.
            intent.putExtra("uid", UserInfo.readFromLocal(getActivity()).getUid());
            startActivity(intent);
        } else if(monthSigninButton == v) {
            if(!PreferenceStore.isLoggedIn(getActivity())) {
                startActivity(new Intent(getActivity(), SignActivity.class));
            } else {
                checkSignin();
            }
        } else if(earnMoneyText == v) {
            startActivity(new Intent(getActivity(), EarnExplainActivity.class));
        } else if(rechargeText == v) {
            startActivity(new Intent(getActivity(), RechargeActivity.class));
        } else if(moneyText == v) {
            startActivity(new Intent(getActivity(), MyWalletActivity.class));
        } else if(withdrawalsLayout == v) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("title", "取现金");
            // encashUrl holds whatever the last loadEncashUrl run stored; the page also gets a
            // "token" extra set to true.
            intent.putExtra("url", encashUrl);
            intent.putExtra("token", true);
            startActivity(intent);
        } else if(checkInLayout == v) {
            // Same check-in gate as the month button: signed-out users go to sign-in, signed-in
            // users start the check-in chain.
            if(!PreferenceStore.isLoggedIn(getActivity())) {
                startActivity(new Intent(getActivity(), SignActivity.class));
            } else {
                checkSignin();
            }
        } else if(invitingFriendsLayout == v) {
            // Inviting friends and asking for a book are both gated on login in the same way.
            if(!PreferenceStore.isLoggedIn(getActivity())) {
                startActivity(new Intent(getActivity(), SignActivity.class));
            } else {
                startActivity(new Intent(getActivity(), InvitingFriendsActivity.class));
            }
        } else if(askBookLayout == v) {
            if(!PreferenceStore.isLoggedIn(getActivity())) {
                startActivity(new Intent(getActivity(), SignActivity.class));
            } else {
                startActivity(new Intent(getActivity(), AskBookActivity.class));
            }
        }
    }

    /**
     * Starts the check-in chain: shows a progress dialog, posts the current user and month to the
     * list endpoint off the main thread, and on success hands the returned string list to
     * showSigninDialog.
     */
    public void checkSignin() {
        showProgressDialog(getString(ResourceUtil.getStringId(getActivity(), "net_loading")),true);
        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... params) {
                return fetchSigninList(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onSigninListLoaded(result);
            }

            protected String fetchSigninList(Void... params) {
                Map<String,String> param = new HashMap<String,String>();
                // The month is formatted as yyyyMM, a four-digit year then a two-digit month, so
                // month 3 ends in "03"; a new SimpleDateFormat is built on each call.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
                String month = sdf.format(new Date(System.currentTimeMillis()));
                param.put("user", PreferenceStore.getUid2(getActivity()));
                param.put("date", month);
                // HttpHunter.postMap returns the body as a string; an empty result is treated
                // below as a failed request.
                return HttpHunter.postMap(getActivity(),"https://api.reader-service.example/signin/list",param);
            }

            protected void onSigninListLoaded(String result) {
                // Does nothing once the activity is gone; otherwise each failure path below
                // dismisses the progress dialog itself.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (TextUtils.isEmpty(result)) {
                        dismissProgressDialog();
                        Toast.makeText(getActivity(), "获取签到信息失败", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONObject resObj = new JSONObject(result);
                            // Check-in endpoints signal success with ret "1"; a success reply
                            // without a data field still opens the dialog, with an empty list.
                            if (resObj.has("ret") && "1".equals(resObj.getString("ret"))) {
                                List<String> signinList = new ArrayList<String>();
                                if (resObj.has("data")) {
                                    signinList = new Gson().fromJson(resObj.getString("data"),
                                            new TypeToken<List<String>>() {
                                            }.getType());
                                }
                                // The progress dialog stays up on this path; showSigninDialog
                                // dismisses it when the list dialog appears.
                                showSigninDialog(signinList);
                            } else {
                                dismissProgressDialog();
                                String msg = "获取签到信息失败";
                                // A non-empty server msg replaces the default failure text in the
                                // toast.
                                if (resObj.has("msg") && !TextUtils.isEmpty(resObj.getString("msg"))) {
                                    msg = resObj.getString("msg");
                                }
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON only dismisses the dialog and logs the error; the
                            // user sees no toast.
                            dismissProgressDialog();
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Builds the month list dialog; confirming in it dismisses the dialog and calls submitSignin.
     */
    public void showSigninDialog(List<String> signinList) {
        final SigninListDialog dialog = new SigninListDialog(getActivity(), signinList);
        dialog.setSignInListener(new SigninListDialog.OnConfirmListener() {
            @Override
            public void onSignIn() {
                dialog.dismiss();
                submitSignin();
            }
        });
        // Showing is posted 100 ms later through the button's view, and the progress dialog is
        // dismissed in the same step, so it stays up until the list dialog opens.
        monthSigninButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                dialog.show();
            }
        },100L);
    }

    /**
     * Posts the check-in for the current user and, on ret "1", shows the success dialog with
     * data.signinMsg, or with an empty message if data or signinMsg is missing.
     */
    public void submitSignin() {
        showProgressDialog(getString(ResourceUtil.getStringId(getActivity(), "net_loading")), true);
        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... params) {
                return postSignin(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onSigninSubmitted(result);
            }

            protected String postSignin(Void... prams) {
                Map<String,String> param = new HashMap<String,String>();
                param.put("user", PreferenceStore.getUid2(getActivity()));
                return HttpHunter.postMap(getActivity(), "https://api.reader-service.example/signin/submit", param);
            }

            // Unlike the list callback, this one dismisses the progress dialog before looking at
            // the result, so no branch below has to.
            protected void onSigninSubmitted(String result) {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    dismissProgressDialog();
                    if(TextUtils.isEmpty(result)) {
                        Toast.makeText(getActivity(), "签到失败", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            JSONObject resObj = new JSONObject(result);
                            if(resObj.has("ret") && "1".equals(resObj.getString("ret"))) {
                                String msg = "";
                                if(resObj.has("data")) {
                                    JSONObject dataObj = resObj.getJSONObject("data");
                                    if(dataObj.has("signinMsg")) {
                                        msg = dataObj.getString("signinMsg");
                                    }
                                }
                                showSigninSuccess(msg);
                            } else {
                                // A non-"1" ret shows the server's msg when present, otherwise the
                                // default failure text.
                                String msg = "签到失败";
                                if(resObj.has("msg") && !TextUtils.isEmpty(resObj.getString("msg"))) {
                                    msg = resObj.getString("msg");
                                }
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only logged, so the user gets no feedback on
                            // this path.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.execute();
    }

    public void showSigninSuccess(String msg) {
        SuccessSigninDialog dialog = new SuccessSigninDialog(getActivity(), msg);
        dialog.show();
    }

    /**
     * Fetches the balance for the current user and writes it into moneyText as a fixed prefix plus
     * getMyCoins from the parsed Coin; called from onResume and when this tab is selected.
     */
    public void refreshCoins() {
        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... params) {
                return fetchCoinBalance(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onCoinsLoaded(result);
            }

            protected String fetchCoinBalance(Void... params) {
                HashMap<String,String> postArg = new HashMap<String,String>();
                postArg.put("uid", PreferenceStore.getUid2(getActivity()));
                return HttpHunter.postMap(getActivity(), "https://api.reader-service.example/user/coin", postArg);
            }

            protected void onCoinsLoaded(String result) {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    // Default error text, used only when the server answers with a non-"1" ret and
                    // no msg; an empty response shows nothing at all.
                    String errorMsg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
                    if(!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject resObj = new JSONObject(result);
                            if(resObj.has("ret") && "1".equals(resObj.getString("ret"))) {
                                if (resObj.has("data") && !TextUtils.isEmpty(resObj.getString("data"))) {
                                    JSONObject dataObj = resObj.getJSONObject("data");
                                    if(dataObj.has("coin") && !TextUtils.isEmpty(dataObj.getString("coin"))) {
                                        // The coin field is itself parsed by Gson; the broad catch
                                        // below also covers a Gson parse failure, which leaves the
                                        // old balance on screen.
                                        Coin coin = new Gson().fromJson(dataObj.getString("coin"), Coin.class);
                                        moneyText.setText("快币 "+coin.getMyCoins());
                                    }
                                }
                            } else {
                                if (resObj.has("msg") && !TextUtils.isEmpty(resObj.getString("msg"))) {
                                    errorMsg = resObj.getString("msg");
                                }
                                APUtil.toast(getActivity(), errorMsg, Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.execute();
    }

    @Override
    public void handleTabChanged(String itemId) {
        if("tag_user".equals(itemId) && PreferenceStore.isLoggedIn(getActivity())) {
            refreshCoins();
        }
    }

    /**
     * Clears the cached config before fetching, so if the fetch fails the cache stays empty and
     * the next signed-in updateLoginState fetches again.
     */
    public void fetchAppConfig() {
        PreferenceStore.setAppConfig(getActivity(), "");
        new AsyncTask<Void,Void,String>() {

            @Override
            protected String doInBackground(Void... params) {
                return fetchConfig(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onConfigLoaded(result);
            }

            protected String fetchConfig(Void... params) {
                // The config endpoint is called with no parameters.
                return HttpHunter.postMap(getActivity(), "https://api.reader-service.example/appConfig/getConfig", null);
            }

            protected void onConfigLoaded(String result) {
                // Only a ret of "1" with non-empty data replaces the cache; the data string is
                // stored as it is and parsed later by loadEncashUrl.
                if(!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject resObj = new JSONObject(result);
                        if(resObj.has("ret") && "1".equals(resObj.getString("ret"))) {
                            if(resObj.has("data") && !TextUtils.isEmpty(resObj.getString("data"))) {
                                String resultStr = resObj.getString("data");
                                PreferenceStore.setAppConfig(getActivity(), resultStr);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // loadEncashUrl runs even after a failed fetch; with the cache left empty it then
                // changes nothing.
                if(getActivity() != null && !getActivity().isFinishing()) {
                    loadEncashUrl();
                }
            }
        }.execute();
    }


    /**
     * Creates the task-wall client; after it reports init success it requests the offer, and the
     * offer result, new-task, show and close events are only logged.
     */
    public void initTaskWall(){


        taskWall = new ZalnoNorTaskWall(getActivity().getApplicationContext(), "YOUR_TASK_WALL_APP_ID", new ZalnoNorTaskWallListener() {
            @Override
            public void onReceiveNewTask(int i, String s, String s1) {
                LogUtil.e("eeee", "新任务提醒-------onReceiveNewTask");
            }

            @Override
            public void onTaskWallInitSuccess() {
                // The offer is requested only from the init-success callback, so it never runs
                // before the wall has reported success.
                ZalnoNorOffer.getOffer(new ZalnoNorGetOfferListener() {
                    @Override
                    public void onGetOfferSuccess(long l) {
                        LogUtil.e("eeee", "任务墙初始化成功-------onTaskWallInitSuccess");
                    }

                    @Override
                    public void onGetOfferFailure(String s) {
                        LogUtil.e("eeee", "onGetOfferFailure--------" + s);
                    }
                });
            }

            @Override
            public void onTaskWallError(String s) {
                // getActivity() may be null here if the
                // fragment is detached when the error arrives.
                if(getActivity() != null) {
                    Toast.makeText(getActivity(),s,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onTaskWallShow() {
                LogUtil.e("eeee", "onTaskWallShow--------");
            }

            @Override
            public void onTaskWallClose() {
                LogUtil.e("eeee", "onTaskWallClose--------");

            }
        });

    }

}
