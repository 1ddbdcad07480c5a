/*
 * Controls one task wall for one ad space. It fetches that ad space's data, reports readiness and
 * new-task hints to a listener, and opens ZalnoNorMainActivity with the wall fragment. The
 * constructor registers on the EventBus and starts loading if the SDK is ready; otherwise the
 * SdkInitSuccessEvent handler starts loading later. showAd either opens the wall at once or sets
 * needStartWallActivity and loads, so the response handler opens the wall when the data arrives.
 * Show, close and error events from the wall screen are relayed to the listener, and destoryAd
 * posts a destroy event and unregisters.
 */
package com.zalnonor.social.controller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalnonor.common.bus.EventBus;
import com.zalnonor.common.bus.Subscriber;
import com.zalnonor.common.bus.ThreadMode;
import com.zalnonor.common.constants.ZalnoNorDomain;
import com.zalnonor.common.network.ZalnoNorNetworkManager;
import com.zalnonor.common.network.RequestMap;
import com.zalnonor.common.utils.LogUtil;
import com.zalnonor.social.ZalnoNorConfig;
import com.zalnonor.social.event.SocialEvents;
import com.zalnonor.social.listener.ZalnoNorTaskWallListener;
import com.zalnonor.social.model.AdSpaceInfo;
import com.zalnonor.social.view.ZalnoNorMainActivity;
import com.zalnonor.social.view.fragment.ZalnoNorWallFragment;

import org.json.JSONObject;

/**
 * 任务墙控制类
 */
public class ZalnoNorTaskWall {
    /**
     * Ad space requests are made per instance, using the global app id and user id from
     * ZalnoNorConfig.
     */
    private String adSpaceId;
    /**
     * True only after a successful, non-empty ad space response; showAd and sdkInitSuccess read it
     * to decide whether to load again.
     */
    private boolean loadAdSpaceInfoSuccess = false;
    /**
     * Marks a showAd call that is waiting on a load, and blocks duplicate loads from repeated
     * showAd calls. The response, the error path and a thrown exception each clear it.
     */
    private boolean needStartWallActivity = false;
    private Context context;
    private AdSpaceInfo adSpaceInfo;
    private ZalnoNorTaskWallListener zalnoNorTaskWallListener;
    /**
     * Reason recorded by the last failing checkInitStatus, which showAd passes to the listener.
     */
    private String errorMessage;
    /**
     * Raw body of the last ad space response; startWallActivity opens the screen only when it is
     * non-empty.
     */
    private String responseData;

    /**
     * 构造函数,传入广告位ID和任务墙listener
     *
     * @param context
     * @param adSpaceId
     * @param ZalnoNorTaskWallListener
     */
    public ZalnoNorTaskWall(Context context, String adSpaceId, ZalnoNorTaskWallListener ZalnoNorTaskWallListener) {
        this.context = context;
        this.adSpaceId = adSpaceId;
        this.zalnoNorTaskWallListener = ZalnoNorTaskWallListener;
        // Registered before the readiness check, so a later SdkInitSuccessEvent reaches
        // sdkInitSuccess; destoryAd is the only place that unregisters.
        EventBus.getDefault().register(this);

        if (ZalnoNorConfig.getInstance().isSdkInitSuccess() && !TextUtils.isEmpty(adSpaceId) && context != null) {
            loadAdSpaceInfo();
        }
    }

    /**
     * 检验SDK初始化状态
     *
     * @return true success  false failure
     */
    private boolean checkInitStatus() {
        // Checks run in order and only the first failure is recorded; a null adSpaceId with a null
        // context reports only the id message. isSdkInitSuccess may also start a config reload.
        boolean initSuccess = true;
        if (!ZalnoNorConfig.getInstance().isSdkInitSuccess()) {
            errorMessage = "SDK初始化失败";
            LogUtil.e("SDK初始化失败");
            initSuccess = false;
        } else if (TextUtils.isEmpty(adSpaceId)) {
            errorMessage = "广告位id为空";
            LogUtil.e("广告位id为空");
            initSuccess = false;
        } else if (context == null) {
            errorMessage = "Context 为空";
            LogUtil.e("Context 为空");
            initSuccess = false;
        }
        return initSuccess;
    }

    /**
     * 从服务器端获取广告位信息
     */
    private void loadAdSpaceInfo() {
        LogUtil.d("加载广告位信息");
        try {
            StringBuffer stringBuffer = new StringBuffer();
            // Builds BASE_URL followed by apps/{appId}/adSpaces/{adSpaceId}, with the user id sent
            // as a request parameter.
            stringBuffer.append(ZalnoNorDomain.BASE_URL).append("apps").append("/").append(ZalnoNorConfig.getInstance().getAppId()).append("/").append("adSpaces").append("/").append(adSpaceId);
            RequestMap requestDataMap = new RequestMap("userId", ZalnoNorConfig.getInstance().getUserId());
            ZalnoNorNetworkManager.getInstance().enquneGetRequest(stringBuffer.toString(), requestDataMap, new ZalnoNorNetworkManager.RequestListener() {
                @Override
                public void onSuccess(String data) {
                    LogUtil.d("广告位信息加载成功!");
                    responseData = data;
                    // Any non-empty body counts as success; its content is not checked here.
                    if (!TextUtils.isEmpty(responseData)) {
                        loadAdSpaceInfoSuccess = true;
                    } else {
                        loadAdSpaceInfoSuccess = false;
                    }
                    if (loadAdSpaceInfoSuccess && zalnoNorTaskWallListener != null) {
                        try {
                            // The init callback fires before parsing, so a malformed body still
                            // reports success and only the new-task callback is skipped.
                            zalnoNorTaskWallListener.onTaskWallInitSuccess();
                            JSONObject newTasks = new JSONObject(responseData);
                            // new_tasks is optional; when present, task_count, task_hint and
                            // task_icon are all required, or the exception is logged and the hint
                            // is dropped.
                            if (newTasks.has("new_tasks")) {
                                newTasks = newTasks.getJSONObject("new_tasks");
                                int task_count = newTasks.getInt("task_count");
                                String task_hint = newTasks.getString("task_hint");
                                String task_icon = newTasks.getString("task_icon");
                                zalnoNorTaskWallListener.onReceiveNewTask(task_count, task_hint, task_icon);
                            }
                        } catch (Exception e) {
                            LogUtil.e(e.getMessage(), e);
                        }
                    }
                    // The flag is cleared before the check, so an empty body leaves no pending
                    // show behind.
                    if (needStartWallActivity) {
                        needStartWallActivity = false;
                        if (loadAdSpaceInfoSuccess) {
                            startWallActivity();
                        }
                    }
                }

                @Override
                public void onError(String e) {
                    loadAdSpaceInfoSuccess = false;
                    // The listener hears of the error only when a showAd call was waiting; a
                    // background load from the constructor or the init event fails with just a log
                    // line.
                    boolean pendingShow = needStartWallActivity;
                    needStartWallActivity = false;
                    LogUtil.e(e);
                    if (pendingShow && zalnoNorTaskWallListener != null) {
                        zalnoNorTaskWallListener.onTaskWallError(e);
                    }
                }
            });
        } catch (Exception e) {
            // An enqueue failure clears both flags, so the next showAd starts over; no listener
            // callback is made on this path.
            loadAdSpaceInfoSuccess = false;
            needStartWallActivity = false;
            LogUtil.e(e.getMessage(), e);
        }
    }

    /**
     * 加载任务墙广告
     */
    public void showAd() {
        try {
            // Three cases: ready and loaded opens the wall at once, ready but not loaded queues a
            // load that opens it on success, and not ready passes errorMessage to the listener.
            if (checkInitStatus() && loadAdSpaceInfoSuccess) {
                startWallActivity();
            } else if (checkInitStatus() && !loadAdSpaceInfoSuccess) {
                // A second showAd while a load is pending does nothing, so only one request and
                // one launch follow.
                if (!needStartWallActivity) {
                    needStartWallActivity = true;
                    loadAdSpaceInfo();
                }
            } else {
                if (zalnoNorTaskWallListener != null)
                    zalnoNorTaskWallListener.onTaskWallError(errorMessage);
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
            if (zalnoNorTaskWallListener != null)
                zalnoNorTaskWallListener.onTaskWallError(e.getMessage());
        }
    }

    private void startWallActivity() {
        try {
            if (!TextUtils.isEmpty(responseData)) {
                Intent activityIntent = new Intent(context, ZalnoNorMainActivity.class);
                // NEW_TASK is needed because the stored context may not be an Activity.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The app, ad space, user and offer unit go to the activity as extras; the
                // response body itself is not passed.
                activityIntent.putExtra("appId", ZalnoNorConfig.getInstance().getAppId());
                activityIntent.putExtra("adSpaceId", adSpaceId);
                activityIntent.putExtra("userId", ZalnoNorConfig.getInstance().getUserId());
                activityIntent.putExtra("offer_unit", ZalnoNorConfig.getInstance().getOfferUnit());
                activityIntent.putExtra("fragmentName", ZalnoNorWallFragment.getName());
                context.startActivity(activityIntent);
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage(), e);
        }
    }

    /**
     * 销毁广告
     */
    public void destoryAd() {
        // The destroy event is posted before unregistering, and this object receives no bus events
        // after that.
        EventBus.getDefault().post(new SocialEvents.TaskWallDestroyEvent());
        EventBus.getDefault().unregister(this);
    }

    @Subscriber(mode = ThreadMode.POST)
    public void wallIsShow(SocialEvents.TaskWallShowEvent taskWallShowEvent) {
        if (zalnoNorTaskWallListener != null)
            zalnoNorTaskWallListener.onTaskWallShow();
    }

    @Subscriber(mode = ThreadMode.POST)
    public void wallIsClose(SocialEvents.TaskWallCloseEvent taskWallCloseEvent) {
        if (zalnoNorTaskWallListener != null)
            zalnoNorTaskWallListener.onTaskWallClose();
    }

    @Subscriber(mode = ThreadMode.POST)
    public void wallIsError(SocialEvents.TaskWallErrorEvent taskWallErrorEvent) {
        if (zalnoNorTaskWallListener != null)
            zalnoNorTaskWallListener.onTaskWallError(taskWallErrorEvent.error);
    }

    @Subscriber(mode = ThreadMode.POST)
    public void sdkInitSuccess(SocialEvents.SdkInitSuccessEvent sdkInitSuccessEvent) {
        // Skipped when data is already loaded, so a repeated init event does not fetch again.
        if (!loadAdSpaceInfoSuccess && ZalnoNorConfig.getInstance().isSdkInitSuccess() && !TextUtils.isEmpty(adSpaceId) && context != null) {
            loadAdSpaceInfo();
        }
    }
}
