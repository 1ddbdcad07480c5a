/*
 * Keeps one WebSocket connection to WS_URL for the current app and user, and passes incoming text
 * messages to the EventBus at a steady pace. Connect and stop requests run on ThreadManager, and
 * on open the client sends a JSON object with userId and appId. Received messages are buffered in
 * msgQueue. A single-thread scheduler started by startSendWebSocketMessage drains that queue every
 * second and posts each message as a MessageEvent. mCurrentStatus blocks parallel connects, and
 * abnormal closes or errors schedule reconnects up to a fixed count.
 */
package com.zalnonor.social.controller;

import android.os.Process;
import android.text.TextUtils;

import com.zalnonor.common.bus.EventBus;
import com.zalnonor.common.constants.ZalnoNorDomain;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import com.zalnonor.common.utils.LogUtil;
import com.zalnonor.common.utils.NetworkUtil;
import com.zalnonor.common.utils.ThreadManager;
import com.zalnonor.social.ZalnoNorConfig;
import com.zalnonor.social.event.SocialEvents;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ZalnoNorWebSocket {
    private static ZalnoNorWebSocket zalnoNorWebSocket;
    /**
     * Static client used by the singleton; each connect attempt replaces it with a new instance.
     */
    private static WebSocketClient client;
    /**
     * Filled by the socket callback and emptied by the scheduler; both sides lock on the list
     * itself.
     */
    private ArrayList<String> msgQueue = new ArrayList<>();
    private ScheduledExecutorService scheduledExecutorService;
    // 0: connecting, 1: connected, 2: closed
    private int mCurrentStatus = 2;
    /**
     * Reconnect attempts allowed since the last successful open or stop, compared against
     * reconnectCount.
     */
    private static final long RECONNECT_MAX_TIME = 10;
    private int reconnectCount = 0;
    /**
     * Milliseconds waited before each reconnect, so ten attempts span at least 30 seconds.
     */
    private static final int RECONNECT_INTERVAL = 3000;

    private ZalnoNorWebSocket() {
    }

    public static ZalnoNorWebSocket getInstance() {
        if (zalnoNorWebSocket == null)
            zalnoNorWebSocket = new ZalnoNorWebSocket();
        return zalnoNorWebSocket;
    }

    public void startWebSocketConnect() {
        ThreadManager.getThreadManagerInstance().execute(new Runnable() {
            @Override
            public void run() {
                startConnect();
            }
        });
    }

    public void stopWebSocketConnect() {
        ThreadManager.getThreadManagerInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Close code 1000 makes onClose skip reconnecting, and the status is set to closed
                // here without waiting for that callback.
                reconnectCount = 0;
                if (mCurrentStatus != 2) {
                    if (client != null && !client.isClosed()) {
                        client.close(1000);
                    }
                    mCurrentStatus = 2;
                }
            }
        });
    }

    public void startSendWebSocketMessage() {
        // A new scheduler is created when none exists or stopSendWebSocketMessage has shut the
        // previous one down.
        if (scheduledExecutorService == null || scheduledExecutorService.isShutdown()) {
            scheduledExecutorService = Executors.newScheduledThreadPool(1, new ThreadManager.PriorityThreadFactory("scheduledThreadPoll", Process.THREAD_PRIORITY_BACKGROUND));
        }
        // Runs with zero initial delay and one second between runs; each run posts every queued
        // message in arrival order and removes it.
        scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                synchronized (msgQueue) {
                    Iterator<String> iterator = msgQueue.iterator();
                    while (iterator.hasNext()) {
                        String message = iterator.next();
                        EventBus.getDefault().post(new SocialEvents.MessageEvent(message));
                        iterator.remove();
                    }
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public void stopSendWebSocketMessage() {
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            // After shutdown, no further periodic runs start; messages still queued stay in
            // msgQueue until the next start.
            scheduledExecutorService.shutdown();
        }
    }

    private void startConnect() {
        // Connects only from the closed state (2) with a network available; a connecting or open
        // socket makes this do nothing.
        if (mCurrentStatus != 1 && mCurrentStatus != 0 && NetworkUtil.isNetworkConnected()) {
            try {
                // These JVM-wide properties steer address resolution toward IPv4 for every later
                // socket in the process.
                System.setProperty("java.net.preferIPv6Addresses", "false");
                System.setProperty("java.net.preferIPv4Stack", "true");
                client = new WebSocketClient(new URI(ZalnoNorDomain.WS_URL), new Draft_6455()) {
                    @Override
                    public void onOpen(ServerHandshake handshakedata) {
                        try {
                            // A successful open resets the retry budget before identifying this
                            // client.
                            reconnectCount = 0;
                            mCurrentStatus = 1;
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("userId", ZalnoNorConfig.getInstance().getUserId());
                            jsonObject.put("appId", ZalnoNorConfig.getInstance().getAppId());
                            send(jsonObject.toString());
                        } catch (Exception e) {
                            LogUtil.e(e.getMessage(), e);
                        }
                    }

                    @Override
                    public void onMessage(String message) {
                        // Empty messages are dropped; the others wait for the next one-second
                        // drain.
                        if (!TextUtils.isEmpty(message)) {
                            synchronized (msgQueue) {
                                msgQueue.add(message);
                            }
                        }
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        mCurrentStatus = 2;
                        // 1000 is the normal-closure code that stopWebSocketConnect uses, so only
                        // other codes trigger a reconnect.
                        if (code != 1000)
                            startReconnect();
                    }

                    @Override
                    public void onError(Exception ex) {
                        // An error marks the socket closed and schedules a retry within the same
                        // attempt limit.
                        mCurrentStatus = 2;
                        startReconnect();
                    }
                };
                // Set to connecting before connect(), so a startConnect call after this point
                // returns without creating a second client.
                mCurrentStatus = 0;
                client.connect();
            } catch (Exception e) {
                LogUtil.e(e.getMessage(), e);
            }
        }
    }

    private void startReconnect() {
        // Each scheduled retry uses one attempt; once reconnectCount reaches 10, none are
        // scheduled until an open or stopWebSocketConnect resets it.
        if (reconnectCount < RECONNECT_MAX_TIME) {
            reconnectCount++;
            ThreadManager.getThreadManagerInstance().schedule(new Runnable() {
                @Override
                public void run() {
                    startConnect();
                }
            }, RECONNECT_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }
}
