/*
 * Shows the About screen: the installed version name, a row of tappable entries read from a
 * comma-separated string resource, a host link, and a check-for-update row. Tapping an entry asks
 * for confirmation and then copies that entry to the clipboard, and tapping the host opens it over
 * http. The update check posts the installed version code off the UI thread and reads the reply on
 * the UI thread. It then either toasts that the app is current or shows an update dialog whose
 * buttons start UpgradeAPKService with the download URL. The promptDialog field holds whichever
 * dialog was shown last and is replaced each time a new one is built.
 */
package com.drabelix.reader.internal.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.APPromptDialog.Builder;
import com.lanlemex.widget.OnDialogClickListener;
import com.google.gson.Gson;
import com.drabelix.reader.internal.component.UpgradeAPKService;
import com.drabelix.reader.internal.entity.AppUpdateInfo;
import com.drabelix.reader.internal.util.SpanTextBuilder;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements OnActionBarListener {
    private APActionBar actionBar;
    private TextView versionText;
    private TextView qqText;
    private TextView hostText;
    private LinearLayout checkUpdateLayout;

    private APPromptDialog promptDialog;
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name through ResourceUtil at runtime, so these
        // strings must match the resource names in the layout.
        setContentView(ResourceUtil.getLayoutId(context, "activity_about"));
        initActionBar();
        versionText = (TextView) findViewById(ResourceUtil.getId(context, "text_version"));
        qqText = (TextView) findViewById(ResourceUtil.getId(context, "text_qq"));
        hostText = (TextView) findViewById(ResourceUtil.getId(context, "text_host"));
        checkUpdateLayout = (LinearLayout) findViewById(ResourceUtil.getId(context, "layout_check_new_version"));

        // This is the version name, not the code, and the update check later compares this same
        // name string against the server's version.
        versionText.setText("版本:　v" + APUtil.getVersionName(this));
        // Paint.setFlags replaces the whole flag set, so the paint keeps only the underline flag;
        // WechatNumberSpan leaves the paint untouched, so the entries keep this underline.
        qqText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        setupWechatLinks();
        hostText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        hostText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                APUtil.openUrl(AboutActivity.this, "http://" + hostText.getText());
            }
        });
        checkUpdateLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                checkUpdate();
            }
        });

        wxApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID");
    }

    private void initActionBar() {
        actionBar = (APActionBar)findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("关于");
        actionBar.setOnActionBarListener(this);
    }

    /**
     * Builds one clickable span per comma-separated entry and puts ", " between neighbours but not
     * after the last one. For example "a,b" becomes "a, b", with "a" and "b" each clickable.
     */
    private void setupWechatLinks() {
        String numbers = getString(ResourceUtil.getStringId(context, "wechat_public_number"));
        String[] numberArray = numbers.split(",");
        if (null == numberArray || numberArray.length <= 0) {
            return;
        }

        SpanTextBuilder textBuilder = SpanTextBuilder.create();
        for (int i = 0; i < numberArray.length; ++i) {
            textBuilder.addSegment(numberArray[i]).addSpan(new WechatNumberSpan(numberArray[i]));
            if (i < (numberArray.length - 1)) {
                textBuilder.addSegment(", ");
            }
        }

        SpannableString spannable = textBuilder.build();
        qqText.setText(spannable);
        // Without LinkMovementMethod the TextView does not route taps to ClickableSpan.onClick, so
        // the entries would not respond.
        qqText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Click target for one entry; it holds the raw split segment and cleans it only when tapped.
     */
    class WechatNumberSpan extends ClickableSpan {
        String number;

        public WechatNumberSpan(String number) {
            this.number = number;
        }

        /**
         * Leaving this empty skips ClickableSpan's default link colour and underline, so the span
         * draws with qqText's own paint.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
        }

        @Override
        public void onClick(View widget) {
            // Commas are stripped and whitespace trimmed, so a segment such as " b" opens the
            // dialog with "b". A segment that ends up empty is ignored and opens no dialog.
            String number = this.number;
            if (null != number) {
                number = number.replace(",", "").trim();
            }

            if (TextUtils.isEmpty(number)) {
                return;
            }

            showCopyDialog(number);
        }
    }

    /**
     * The left button confirms and copies the text, and the right button only dismisses. The
     * dialog is kept in promptDialog, replacing any earlier one.
     */
    private void showCopyDialog(final String text) {
        promptDialog = Builder.from(this).setMsg("是否复制到粘贴板?")
                .setLeftButton("确定", new OnDialogClickListener() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        if (null != dialog) {
                            dialog.dismiss();
                        }
                        // Copy runs after the dialog is dismissed, and it runs even when the
                        // callback passes a null dialog.
                        copyToClipboard(text);
                    }
                })
                .setRightButton("取消", new OnDialogClickListener() {
                    @Override
                    public void onDialogClick(Dialog dialog) {
                        if (null != dialog) {
                            dialog.dismiss();
                        }
                    }
                }).create();
        promptDialog.show();
    }

    /**
     * android.text.ClipboardManager.setText stores plain text and replaces whatever the clipboard
     * held.
     */
    private void copyToClipboard(String text) {
        ClipboardManager manager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        manager.setText(text);
    }

    /**
     * Shows a progress dialog, then posts the version code on a background thread. The reply is
     * handled on the UI thread in onPostExecute, where the dialog is dismissed unless the activity
     * is already finishing.
     */
    public void checkUpdate() {
        showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                Map<String, String> params = new HashMap<String, String>();
                // The version code is sent as a decimal string, so code 42 is posted as "42".
                params.put("vid", APUtil.getVersionCode(context) + "");
                return HttpHunter.postMap(context, "https://api.reader.example/version", params);
            }
            @Override
            protected void onPostExecute(String response) {
                handleVersionResponse(response);
            }
            protected void handleVersionResponse(String response) {
                // If the activity is finishing, all UI work is skipped, including dismissing the
                // progress dialog and showing toasts.
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.has("ret")) {
                            String ret = obj.getString("ret");
                            // A "ret" of "1" means the app is current. Any other value goes on to
                            // read "data", and if "data" is missing or empty nothing is shown at
                            // all.
                            if ("1".equals(ret)) {
                                APUtil.toast(context, "已经是最新版本", Toast.LENGTH_SHORT);
                            } else {
                                if (obj.has("data")) {
                                    // org.json getString returns the JSON text when "data" holds
                                    // an object, so Gson can parse it into AppUpdateInfo.
                                    String data = obj.getString("data");
                                    if (!TextUtils.isEmpty(data)) {
                                        Gson gson = new Gson();
                                        AppUpdateInfo appUpdateInfo = gson.fromJson(data, AppUpdateInfo.class);
                                        if (null != appUpdateInfo) {
                                            final String downloadUrl = appUpdateInfo.getAppDownload();
                                            String curVersion = APUtil.getVersionName(context);
                                            // This is an exact string comparison, so any
                                            // difference triggers the dialog. For example a
                                            // current "2.1" and a server "2.0" still offer the
                                            // update.
                                            if (curVersion.equals(appUpdateInfo.getAppVersion())) {
                                                APUtil.toast(context, "已经是最新版本", Toast.LENGTH_SHORT);
                                            } else {
                                                Builder builder = Builder.from(context);
                                                builder.setMsg(appUpdateInfo.getAppDescription(), false);
                                                boolean isForceUpdate = appUpdateInfo.isAppIsForceUpdate();
                                                // A forced update offers only a single middle
                                                // button, tinted with the action-bar colour, so the
                                                // dialog has no "later" choice.
                                                if (isForceUpdate) {
                                                    builder.setMiddleButton("立即更新", getResources().getColor(ResourceUtil.getColorId(context, "bg_actionbar")),new OnDialogClickListener() {
                                                        @Override
                                                        public void onDialogClick(Dialog dialog) {
                                                            if (null != dialog) {
                                                                dialog.dismiss();
                                                            }
                                                            startUpgrade(downloadUrl);
                                                        }
                                                    });
                                                } else {
                                                    builder.setLeftButton("立即更新", new OnDialogClickListener() {
                                                        @Override
                                                        public void onDialogClick(Dialog dialog) {
                                                            if (null != dialog) {
                                                                dialog.dismiss();
                                                            }
                                                            startUpgrade(downloadUrl);
                                                        }
                                                    });
                                                    builder.setRightButton("以后再说", new OnDialogClickListener() {
                                                        @Override
                                                        public void onDialogClick(Dialog dialog) {
                                                            if (null != dialog) {
                                                                dialog.dismiss();
                                                            }
                                                        }
                                                    });
                                                }
                                                // Both branches share this builder, and the built
                                                // dialog replaces any earlier promptDialog.
                                                promptDialog = builder.create();
                                                promptDialog.show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A reply with no "ret" key is treated as a network error.
                            APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        // Bad JSON, or a Gson failure on "data", ends here with the same
                        // network-error toast.
                        APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
                        e.printStackTrace();
                    }
                } else {
                    APUtil.toast(context, getString(ResourceUtil.getStringId(context, "net_error")), Toast.LENGTH_SHORT);
                }
            }
        }.execute();
    }

    /**
     * Passes the download URL to UpgradeAPKService in the "url" extra.
     */
    private void startUpgrade(String url) {
        Intent intent = new Intent(context, UpgradeAPKService.class);
        intent.putExtra("url", url);
        startService(intent);
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int action, View item) {
    }
}
