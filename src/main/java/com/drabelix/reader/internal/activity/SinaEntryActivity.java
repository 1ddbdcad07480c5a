/*
 * Receives Weibo share results through the intent that starts or re-delivers this activity, and
 * delegates them to SinaShareUtils while that helper exists. Without the helper, onResponse shows
 * a toast for result codes 0, 1 and 2, and code 0 also triggers reportShareSuccess. That method
 * posts the uid to the server and, on a "ret" value of "1", sends a local share-success broadcast.
 * The activity finishes after every response.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalnonor.share.official.share.action.sinaAction.SinaShareUtils;
import com.lanlemex.http.HttpHunter;
import com.drabelix.reader.internal.PreferenceStore;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import java.util.HashMap;

import org.json.JSONObject;

public class SinaEntryActivity extends BaseActivity implements
		IWeiboHandler.Response {

	private IWeiboShareAPI shareApi;
	private SinaShareUtils shareUtils;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		shareApi = WeiboShareSDK.createWeiboAPI(context, "YOUR_SINA_APP_KEY");
		// The launching intent is handed to the Weibo API first, so a response carried by it
		// reaches onResponse while shareUtils is still unassigned.
		shareApi.handleWeiboResponse(getIntent(), this);
		shareUtils = new SinaShareUtils(this, getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		shareUtils.handleWeiboResponse(intent, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		shareUtils.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the helper after destroy sends any later response to the fallback switch in
		// onResponse.
		shareUtils = null;
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		if (baseResp != null) {
			// While shareUtils is set, it handles the response and no toast or reward report is
			// issued here.
			if (shareUtils != null) {
				shareUtils.onResponse(baseResp);
			} else {
				switch (baseResp.errCode) {
				case 0:
					reportShareSuccess();
					Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
					break;
				case 1:
					Toast.makeText(this, "分享取消", Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
		// finish runs for every call, including a null response.
		finish();
	}

	private void reportShareSuccess() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", PreferenceStore.getUid2(context));
				return HttpHunter
						.postMap(context, "https://api.reader-host.example/give/share", params);
			}

			@Override
			protected void onPostExecute(String result) {
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject root = new JSONObject(result);
						// Only a "ret" field equal to the string "1" counts as success. A missing
						// field, another value or unparsable JSON sends no broadcast, and parse
						// errors are swallowed.
						if (root.has("ret")
								&& "1".equals(root.getString("ret"))) {
							Intent intent = new Intent();
							intent.setAction("com.drabelix.broadcast_action_share_success");
							LocalBroadcastManager.getInstance(
									SinaEntryActivity.this).sendBroadcast(
									intent);
						}
					} catch (Exception e) {
					}
				}
			}
		}.execute(new Void[0]);
	}

}
