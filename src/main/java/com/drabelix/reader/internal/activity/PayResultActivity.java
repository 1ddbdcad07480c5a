/*
 * Shows the outcome of a payment with an image, text and colour chosen from the boolean
 * "payresult" intent extra. onCreate must call initViews before either show method, because those
 * methods use the views it looks up.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;

public class PayResultActivity extends BaseActivity implements APActionBar.OnActionBarListener {
	
	private APActionBar actionBar;
	private TextView resultText;
	private ImageView resultImage;
	private boolean isSuccess;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "pay_result_layout"));
		initViews();
		Intent intent = getIntent();
		// A missing extra defaults to false, so the failure state is shown.
		isSuccess = intent.getBooleanExtra("payresult", false);
		if(isSuccess) {
			showSuccess();
		} else {
			showFailure();
		}
	}
	
	private void initViews() {
		initActionBar();
		resultText = (TextView) findViewById(ResourceUtil.getId(this, "result_text"));
		resultImage = (ImageView) findViewById(ResourceUtil.getId(this, "result_img"));
	}

	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(this, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("支付结果");
		actionBar.setOnActionBarListener(this);
	}

	/**
	 * Public and callable again to switch the display, as long as initViews has already run.
	 */
	public void showSuccess() {
		resultImage.setImageResource(ResourceUtil.getMipMapId(context, "payment_success"));
		resultText.setText("支付成功");
		// The colour is applied as a ColorStateList resource rather than a single colour int.
		resultText.setTextColor(this.getResources().getColorStateList(ResourceUtil.getColorId(context, "pay_success_blue")));
	}

	public void showFailure() {
		resultImage.setImageResource(ResourceUtil.getMipMapId(context, "payment_failure"));
		resultText.setText("支付失败");
		resultText.setTextColor(this.getResources().getColorStateList(ResourceUtil.getColorId(context, "pay_failure_red")));
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int resId, View view) {
	}
}
