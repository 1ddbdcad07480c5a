/*
 * onCreate passes the launching intent to the WeChat API, which calls back onResp with the pay
 * result; onResp then broadcasts the result code and closes the screen.
 */
package com.drabelix.reader.internal.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.drabelix.reader.internal.activity.BaseActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Receives WeChat pay results and passes the errCode on to RechargeActivity as a "WXPAY"
 * broadcast.
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Intent intent = new Intent("WXPAY");
		// Receivers of action WXPAY read the code as an int extra named resp.
		intent.putExtra("resp", resp.errCode);
		sendBroadcast(intent);
		finish();
	}
}
