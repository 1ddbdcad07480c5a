/*
 * Repeatedly asks the server for tasks the current user has completed and rebroadcasts any
 * non-empty result inside the host app. startPolling passes a Runnable to ThreadManager's
 * scheduleWithFixedDelay, with offerQueryInterval in seconds. Each run builds the URL from
 * ZalnoNorConfig's app and user ids and issues a GET. If the reply holds a non-empty task array,
 * it sends a package-limited broadcast. All the state it reads lives in the ZalnoNorConfig
 * singleton.
 */
package com.zalnonor.social.controller;

import android.content.Intent;
import android.text.TextUtils;

import com.zalnonor.common.constants.ZalnoNorDomain;
import com.zalnonor.common.network.ZalnoNorNetworkManager;
import com.zalnonor.common.utils.LogUtil;
import com.zalnonor.common.utils.ThreadManager;
import com.zalnonor.social.ZalnoNorConfig;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 轮询获取已完成的任务
 */
public class CompletedTaskPoller {
    private CompletedTaskPoller() {
    }

    /**
     * Lazy singleton accessor; the instance field is public, so it can also be read directly.
     */
    public static CompletedTaskPoller getInstance() {
        if (instance == null)
            instance = new CompletedTaskPoller();
        return instance;
    }

    public static CompletedTaskPoller instance;

    public void startPolling() {
        // Does nothing unless the SDK config has loaded; ZalnoNorConfig calls this from its
        // success path so this holds there.
        if (ZalnoNorConfig.getInstance().isSdkInitSuccess()) {
            // The delay value is read once at this call, so a later change to offerQueryInterval
            // does not alter this job.
            ThreadManager.getThreadManagerInstance().scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        StringBuffer stringBuffer = new StringBuffer();
                        // Builds BASE_URL followed by apps/{appId}/Users/{userId}/completedTask,
                        // reading both ids again on every run.
                        stringBuffer.append(ZalnoNorDomain.BASE_URL).append("apps").append("/").append(ZalnoNorConfig.getInstance().getAppId()).append("/").append("Users").append("/").append(ZalnoNorConfig.getInstance().getUserId()).append("/").append("completedTask");
                        ZalnoNorNetworkManager.getInstance().enquneGetRequest(stringBuffer.toString(), null, new ZalnoNorNetworkManager.RequestListener() {
                            @Override
                            public void onSuccess(String data) {
                                try {
                                    // Empty replies, replies without a task key and empty task
                                    // arrays are all ignored without a broadcast.
                                    if (!TextUtils.isEmpty(data)) {
                                        JSONObject resultJson = new JSONObject(data);
                                        if (resultJson.has("task")) {
                                            JSONArray taskArray = resultJson.getJSONArray("task");
                                            if (taskArray != null && taskArray.length() > 0) {
                                                Intent intent = new Intent();
                                                // The action is app-specific; appId "a1" gives
                                                // zalnonor_task_a1. The extra carries the whole raw
                                                // reply, not just the task array.
                                                intent.setAction("zalnonor_task_" + ZalnoNorConfig.getInstance().getAppId());
                                                intent.putExtra("data", data);
                                                // setPackage limits delivery to receivers in the
                                                // host application's own package.
                                                intent.setPackage(ZalnoNorConfig.getInstance().getContext().getPackageName());
                                                ZalnoNorConfig.getInstance().getContext().sendBroadcast(intent);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    LogUtil.e(e.getMessage(), e);
                                }
                            }

                            @Override
                            public void onError(String data) {
                                LogUtil.e(data);
                            }
                        });
                    } catch (Exception e) {
                        // Failures while building or enqueuing are logged here instead of escaping
                        // the scheduled Runnable.
                        LogUtil.e(e.getMessage(), e);
                    }
                }
            }, ZalnoNorConfig.getInstance().getOfferQueryInterval(), TimeUnit.SECONDS);
        }
    }
}
