/*
 * Receives callbacks from the push SDK's intent service and turns transmitted payloads into
 * tappable system notifications. onReceiveMessageData parses the payload JSON into MyNotification,
 * buildIntent picks the screen to open, and buildNotification assembles the visible part. The
 * static counter gives each posted notification its own id. Command results are split by action
 * code into tag-setting and feedback logs, while the remaining callbacks only log.
 */
package com.drabelix.reader.internal.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.google.gson.Gson;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.activity.AskBookListActivity;
import com.drabelix.reader.internal.activity.CommunityDetailsActivity;
import com.drabelix.reader.internal.activity.TabHostActivity;
import com.drabelix.reader.internal.database.BookshelfDao;
import com.drabelix.reader.internal.entity.MyNotification;
import com.drabelix.reader.internal.entity.ShelfBook;

import java.util.List;

public class KtReadeIntentService extends GTIntentService {
	
	private static final String TAG = "GetuiSdkDemo";
	
	/**
	 * Shared by every instance of the service and only ever incremented. Its value serves as both
	 * the notification id and the PendingIntent request code, so a new message shows beside
	 * earlier ones instead of replacing them. For example, the first message posts id 1 and the
	 * next posts id 2.
	 */
	private static int notificationId = 1;
	
    @Override
    public void onReceiveServicePid(Context context, int pid) {
    	LogUtil.d(TAG, "onReceiveServicePid -> " + pid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        byte[] payload = msg.getPayload();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        // Acknowledges the task and message to the push service before any parsing; the outcome is
        // only logged and does not stop processing.
        boolean sendFeedBack = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
        LogUtil.d(TAG, "call sendFeedbackMessage = " + (sendFeedBack ? "success" : "failed"));

        LogUtil.d(TAG, "onReceiveMessageData -> "
                + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid
                + "\npkg = " + pkg + "\ncid = " + cid);

        if (payload == null) {
            LogUtil.e(TAG, "receiver payload = null");
        } else {
            // The bytes are decoded with the platform default charset.
            String message = new String(payload);
            LogUtil.d(TAG, "receiver payload = " + message);
        	if(!TextUtils.isEmpty(message)){
        		// Any failure from here on, such as malformed JSON or a null object from Gson
        		// reaching buildIntent, is caught and printed, and no notification is shown for
        		// that message.
        		try {
        			Gson gson = new Gson();
        			MyNotification notification = gson.fromJson(message, MyNotification.class);
        			
        			Intent intent = buildIntent(context, notification);

        			NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        			// The title is passed twice: once as HTML for the visible title and once as
        			// plain text for the ticker.
        			NotificationCompat.Builder nBuilder = buildNotification(
        					context, 
        					notification.getTitle(), 
        					notification.getContent(), 
        					notification.getTitle());
        			
    				// The id is read and then incremented before the PendingIntent is built. Under
    				// FLAG_UPDATE_CURRENT, a reused request code with an equal intent would
    				// overwrite the extras of an earlier pending intent.
    				int nid = notificationId;
    				notificationId++;
        			nBuilder.setContentIntent(PendingIntent.getActivity(context, nid, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        			Notification n = nBuilder.build();
        			// Auto-cancel removes the notification once it is tapped.
        			n.flags |= Notification.FLAG_AUTO_CANCEL;
        			n.flags |= Notification.FLAG_SHOW_LIGHTS;
        			manager.notify(nid, n);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }

        LogUtil.d(TAG, "----------------------------------------------------------------------------------------------");
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
    	LogUtil.e(TAG, "onReceiveClientId -> " + "clientid = " + clientid);    	
    	handleClientId(clientid, 1); 
    	
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
    	LogUtil.d(TAG, "onReceiveOnlineState -> " + (online ? "online" : "offline"));
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
    	LogUtil.d(TAG, "onReceiveCommandResult -> " + cmdMessage);

        int action = cmdMessage.getAction();

        // 10009: set-tag result, 10006: third-party feedback
        if (action == 10009) {
            // The cast relies on the SDK delivering a SetTagCmdMessage for this action.
            logSetTagResult((SetTagCmdMessage) cmdMessage);
        } else if (action == 10006) {
            logFeedbackResult((FeedbackCmdMessage) cmdMessage);
        }
    }
    
    /**
     * Maps the numeric result code to a readable text and logs it with the serial number. The code
     * string is parsed with Integer.valueOf, so a non-numeric or null code throws before anything
     * is logged. Unlisted codes keep the initial failure text, which code 20005 also sets
     * explicitly.
     */
    private void logSetTagResult(SetTagCmdMessage setTagCmdMsg) {
    	String sn = setTagCmdMsg.getSn();
        String code = setTagCmdMsg.getCode();

        String text = "设置标签失败, 未知异常";
        switch (Integer.valueOf(code)) {
            case 0:
                text = "设置标签成功";
                break;

            case 20001:
                text = "设置标签失败, tag数量过大, 最大不能超过200个";
                break;

            case 20002:
                text = "设置标签失败, 频率过快, 两次间隔应大于1s且一天只能成功调用一次";
                break;

            case 20003:
                text = "设置标签失败, 标签重复";
                break;

            case 20004:
                text = "设置标签失败, 服务未初始化成功";
                break;

            case 20005:
                text = "设置标签失败, 未知异常";
                break;

            case 20006:
                text = "设置标签失败, tag 为空";
                break;

            case 20008:
                text = "还未登录成功";
                break;

            case 20009:
                text = "该应用已经在黑名单中,请联系售后支持!";
                break;

            case 20010:
                text = "已存 tag 超过限制";
                break;

            default:
                break;
        }

        LogUtil.d(TAG, "settag result sn = " + sn + ", code = " + code + ", text = " + text);
    }

    /**
     * Only logs the fields of a feedback result; nothing is stored or acted on.
     */
    private void logFeedbackResult(FeedbackCmdMessage feedbackCmdMsg) {
    	String appid = feedbackCmdMsg.getAppid();
        String taskid = feedbackCmdMsg.getTaskId();
        String actionid = feedbackCmdMsg.getActionId();
        String result = feedbackCmdMsg.getResult();
        long timestamp = feedbackCmdMsg.getTimeStamp();
        String cid = feedbackCmdMsg.getClientId();

        LogUtil.d(TAG, "onReceiveCommandResult -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nactionid = " + actionid + "\nresult = " + result
                + "\ncid = " + cid + "\ntimestamp = " + timestamp);
    }

    private void handleClientId(String clientid, int retry) {
    }
    
    /**
     * Title and content are rendered from HTML, so markup in the payload shows as styling. Both
     * icons are looked up by resource name at run time, and DEFAULT_ALL requests the system's
     * default sound, vibration and lights.
     */
    private NotificationCompat.Builder buildNotification(Context context, String title, String content, String tickerText) {
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context);
        nBuilder.setWhen(System.currentTimeMillis())
        .setSmallIcon(ResourceUtil.getMipMapId(context, "notice_small_logo"))
        .setContentTitle(Html.fromHtml(title))
        .setContentText(Html.fromHtml(content))
        .setTicker(tickerText)
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .setLights(Color.GREEN, 300, 1000)
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), 
        		ResourceUtil.getDrawableId(context, "ic__launcher")));
        return nBuilder;
    }

	/**
	 * A null or empty list from the shelf database counts as an empty shelf.
	 */
	protected boolean isBookShelfEmpty(Context context){
    	List<ShelfBook> books = BookshelfDao.getInstance(context).getAllBooks();
    	if(books == null || books.size() <= 0){
    		return true;
    	}
    	
    	return false;
    }
    
    
    private Intent buildIntent(Context context, MyNotification notification){
    	String type = notification.getType();
    	Intent intent = new Intent(context, TabHostActivity.class);
    	if(!isBookShelfEmpty(context)){
    		intent.putExtra("todo", "todo_book_shelf");
    	}
    	
    	if(!TextUtils.isEmpty(type)){
    		if("1001".equals(type)){
    			intent = new Intent(context, CommunityDetailsActivity.class);
				intent.putExtra("thread_id", notification.getId());
				intent.putExtra("position", -1);
    		}else if("1002".equals(type)){
    			if (PreferenceStore.isLoggedIn(context)) {
    				intent = new Intent(context, AskBookListActivity.class);
    			}
    		}
    	}
    	
    	return intent;
    }
}
