/*
 * Initializes the app's third-party SDKs off the main thread when started with the INIT action.
 * onHandleIntent runs on the IntentService worker and calls initSdks only for ACTION_INIT;
 * initSdks sets the debug flag and crash handling first, then brings up the map, speech,
 * image-loading, social and statistics SDKs in turn, logging a timestamp between steps so their
 * start-up cost can be compared. configStatistics and initCrashReporting finish the statistics
 * setup, and attachBaseContext installs MultiDex before any of this runs.
 */
package com.drabelix.reader.internal.server;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.zalnonor.common.share.ZalnoNorPlatformConfig;
import com.zalnonor.social.ZalnoNorConfig;
import com.zalnonor.social.listener.ZalnoNorConfigListener;
import com.zalnonor.social.model.ZalnoNorConfigOption;
import com.zalnonor.social.model.ZalnoNorCustomStyle;
import com.lanlemex.util.APConfig;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.iflytek.cloud.SpeechUtility;
import com.drabelix.reader.internal.ReaderConstants;
import com.drabelix.reader.internal.PreferenceStore;
import com.squareup.picasso.Picasso;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatCrashCallback;
import com.tencent.stat.StatCrashReporter;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;
import com.tencent.stat.StatTrackLog;

import java.util.concurrent.Executors;

public class InitializeService extends IntentService {

    public InitializeService() {
        super("InitializeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or any other action, is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_INIT.equals(action)) {
                initSdks();
            }
        }
    }

    private void initSdks(){
        LogUtil.e("time",System.currentTimeMillis()+"");
        // Set first because configStatistics reads APConfig.DEBUG below.
        APConfig.DEBUG = ReaderConstants.DEBUG;
        APUtil.catchUncaughtException();
        LogUtil.e("time",System.currentTimeMillis()+"");
        SDKInitializer.initialize(getApplicationContext());
        SDKInitializer.setCoordType(CoordType.BD09LL);
        LogUtil.e("time", System.currentTimeMillis() + "");

        //初始化讯飞的语音组件
        try {
            // Wrapped so a missing resource or a speech init failure does not stop the remaining
            // SDKs.
            SpeechUtility.createUtility(this, "appid="+getString(ResourceUtil.getStringId(this,"app_id_xunfei")));
        }catch (Exception e){
            LogUtil.x(e);
        }
        LogUtil.e("time",System.currentTimeMillis()+"");

        Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
        // Image downloads use a pool of 8 threads; the singleton must be installed before any
        // other code obtains the default Picasso instance, or this call throws.
        builder.executor(Executors.newFixedThreadPool(8));
        Picasso.setSingletonInstance(builder.build());

        LogUtil.e("time",System.currentTimeMillis()+"");
        ZalnoNorConfigOption zalnoNorConfigOption = new ZalnoNorConfigOption()
                .setShareLibrary(ZalnoNorPlatformConfig.OFFICIAL_LIB)
                .setStartTaskQuery(false)
                .setSinaCallBackName("com.drabelix.reader.internal.activity.SinaEntryActivity")
                .setZalnoNorConfigListener(new ZalnoNorConfigListener() {
                    @Override
                    public void onInitConfigSuccess() {
                    }

                    @Override
                    public void onInitConfigFailure(String s) {
                    }
                });
        // The user id is attached only for a logged-in user.
        if (PreferenceStore.isLoggedIn(this)) {
            zalnoNorConfigOption.setUserId(PreferenceStore.getUid2(this));
        }

        ZalnoNorConfig.getInstance().initialize(this, "YOUR_ZALNONOR_APP_ID", "YOUR_ZALNONOR_APP_SECRET", zalnoNorConfigOption);
        ZalnoNorCustomStyle.getInstance()
                .setPageTitleBackgroundColor("#e20002")
                .setPageTitleBackButtonImage(ResourceUtil.getMipMapId(this, "app_actionbar_back"))
                .setPageTitleTextColor("#ffffff")
                .setWallPageTitleText("做任务赚快币");

        LogUtil.e("time", System.currentTimeMillis() + "");

        // The statistics context is set before the configuration and lifecycle registration that
        // follow.
        StatService.setContext(this);
        configStatistics(APConfig.DEBUG);
        StatService.registerActivityLifecycleCallbacks(getApplication());
        initCrashReporting();
    }

    private void configStatistics(boolean isDebugEnabled) {
        // Debug builds get verbose logging only; release builds also enable automatic exception
        // capture and batch sending every 10 minutes.
        if (isDebugEnabled) {
            // 调试模式下开启MTA日志
            StatConfig.setDebugEnable(true);
        } else {
            StatConfig.setDebugEnable(false);
            /* 开启MTA对未捕获异常的捕获 */
            StatConfig.setAutoExceptionCaught(true);
            /* 按周期上报 */
            StatConfig.setStatSendStrategy(StatReportStrategy.PERIOD);
            /* 自定义上报周期 */
            StatConfig.setSendPeriodMinutes(10);
        }
    }
    /**
     * Turns on immediate reporting of Java and native crashes and adds a callback that only logs
     * each crash.
     */
    public void initCrashReporting() {
        StatCrashReporter crashReporter = StatCrashReporter.getStatCrashReporter(getApplicationContext());
        crashReporter.setEnableInstantReporting(true);
        crashReporter.setJavaCrashHandlerStatus(true);
        crashReporter.setJniNativeCrashStatus(true);
        StatTrackLog.log("init module");
        /* Set your key-value */
        StatConfig.setCrashKeyValue("myTag", "myValue");
        crashReporter.addCrashCallback(new StatCrashCallback() {
            @Override
            public void onJniNativeCrash(String s) {
                LogUtil.d("app","MTA StatCrashCallback onJniNativeCrash:\n" + s);
            }

            @Override
            public void onJavaCrash(Thread t, Throwable e) {
                LogUtil.d("app","MTA StatCrashCallback onJavaCrash:\n" + e.toString());
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded by the time
        // onHandleIntent runs.
        MultiDex.install(base);
    }

    /**
     * Only intents carrying this action trigger initialization.
     */
    private static final String ACTION_INIT = "com.wanshua.service.action.INIT";
}
