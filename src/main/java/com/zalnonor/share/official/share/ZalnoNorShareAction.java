/*
 * Shares content to one of several platforms: callers chain setPlatform, setShareType and
 * setShareContent, then call share(), which switches on the platform and hands the stored activity
 * and content to a per-platform action. The WeChat and Weibo branches probe at runtime with
 * Class.forName for SDK classes and pick an implementation by which one loads. onActivityResult
 * and onNewIntent are passed on to the ZalnoNorShareCallbackUtils singleton, where the QQ and
 * Weibo actions register their listeners and handlers. The host activity must therefore forward
 * both calls for results to arrive.
 */
package com.zalnonor.share.official.share;

import android.app.Activity;
import android.content.Intent;

import com.zalnonor.common.share.ZalnoNorPlatformConfig;
import com.zalnonor.common.share.ZalnoNorShare;
import com.zalnonor.common.share.ZalnoNorShareContent;
import com.zalnonor.common.share.SharePlatform;
import com.zalnonor.common.share.ShareType;
import com.zalnonor.common.share.platform.SinaWeibo;
import com.zalnonor.common.share.wxtail.ShareContext;
import com.zalnonor.share.official.share.action.qqAction.QQShareAction;
import com.zalnonor.share.official.share.action.sinaAction.SinaShareAction;
import com.zalnonor.share.official.share.action.wechatAction.WeChatJarShareAction;
import com.zalnonor.share.official.share.action.wechatAction.WeChatShareAction;
import com.zalnonor.share.official.share.callbackUtil.ZalnoNorShareCallbackUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ZalnoNorShareAction extends ZalnoNorShare {

    private String cacheFile;
    private SharePlatform mPlatform;
    private ShareType mShareType;
    private ZalnoNorShareContent mShareContent;
    private boolean useRandomWeChatTail = false;
    private Activity activity;

    /**
     * The activity is read back from the weak reference at once, so the field holds an ordinary
     * reference. A null context leaves it null, and every share path then receives null.
     */
    public ZalnoNorShareAction(Activity context) {
        if(context != null) {
            Reference<Activity> activityRef = new WeakReference<Activity>(context);
            this.activity = activityRef.get();
        }
    }

    @Override
    public ZalnoNorShareAction setPlatform(SharePlatform platform) {
        this.mPlatform = platform;
        return this;
    }

    @Override
    public ZalnoNorShareAction setShareType(ShareType shareType) {
        this.mShareType = shareType;
        return this;
    }

    @Override
    public ZalnoNorShareAction setShareContent(ZalnoNorShareContent shareContent) {
        this.mShareContent = shareContent;
        return this;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        ZalnoNorShareCallbackUtils.getInstance().onActivityResultData(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        ZalnoNorShareCallbackUtils.getInstance().onNewIntent(activity,intent);
    }

    @Override
    public void share() {
        // The platform must be set first, because switching on a null enum throws
        // NullPointerException. Platforms without a case do nothing.
        switch (mPlatform) {
            case WECHAT:
            case WECHAT_CIRCLE:
                checkVxinEdition();
                break;
            case QQ:
            case QZONE:
                new QQShareAction(activity,mPlatform,mShareContent).share();
                break;
            case SYSTEM:
                // The system share runs only for the WEBPAGE type with content present; any other
                // type, or null content, ends silently.
                if(mShareType == ShareType.WEBPAGE && mShareContent != null) {
                    ShareContext.systemShareText(activity,mShareContent);
                }
                break;
            case SINA:
                checkSinaEdition();
                break;
            default:
                break;
        }
    }


    /** 微博的分享 */
    private void checkSinaEdition() {
        try {
            // Loading this class succeeds only when the newer Weibo SDK is on the classpath, and
            // then SinaShareAction does the share.
            Class.forName("com.sina.weibo.sdk.share.WbShareCallback");
            new SinaShareAction(activity,mShareContent).share();
        }catch (Exception e) {
            // Otherwise the share is handed to the activity named by ZalnoNorConfig, passing the
            // content as extras. SinaShareUtils reads "from_ad" to recognise these extras.
            Intent mIntent = new Intent();
            String callBackName = null;
            try {
                // The config object is read from a static field, and getSinaCallBackName is
                // invoked on it, both by reflection.
                Class<?> sinaCallback = Class.forName("com.zalnonor.social.ZalnoNorConfig");
                Field zalnoNorConfig = sinaCallback.getDeclaredField("zalnoNorConfig");
                zalnoNorConfig.setAccessible(true);
                Object zalnoNor = zalnoNorConfig.get(null);

                Method getSinaCallBackName = sinaCallback.getDeclaredMethod("getSinaCallBackName");
                // If the reflection fails, callBackName stays null and no activity is launched.
                callBackName = (String) getSinaCallBackName.invoke(zalnoNor);
            } catch (Exception ce) {
                ce.printStackTrace();
            }
            if (callBackName == null) {
                e.printStackTrace();
                return;
            }
            mIntent.setClassName(activity, callBackName);
            mIntent.putExtra("title",mShareContent.mTitle);
            mIntent.putExtra("description",mShareContent.mText);
            mIntent.putExtra("actionUrl",mShareContent.mTargetUrl);
            mIntent.putExtra("mImageUrl",mShareContent.mImageUrl);
            mIntent.putExtra("from_ad","zalnonor");
            // The appid extra comes from the SINA entry in the platform configs, so that entry
            // must exist alongside the callback activity name.
            SinaWeibo sinaWeibo = (SinaWeibo) ZalnoNorPlatformConfig.configs.get(SharePlatform.SINA);
            mIntent.putExtra("appid",sinaWeibo.appid);
            activity.startActivity(mIntent);
            e.printStackTrace();
        }
    }


    /** 微信的分享 */
    private void checkVxinEdition() {
        // The flag is set before either WeChat action runs, whichever path is taken.
        ZalnoNorPlatformConfig.SDKShare = true;
        try {
            // If the jar SDK class loads, WeChatJarShareAction is used. Any exception, including
            // one thrown inside its share(), falls through to WeChatShareAction, so a failed jar
            // share is retried with the other implementation.
            Class.forName("com.tencent.mm.sdk.openapi.WXAPIFactory");
            new WeChatJarShareAction(activity, mPlatform, mShareContent,useRandomWeChatTail).share();
        }catch (Exception e) {
            new WeChatShareAction(activity, mPlatform, mShareContent,useRandomWeChatTail).share();
        }
    }
}
