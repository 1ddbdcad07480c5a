/*
 * Displays the text of the bundled asset agreement.txt in one text view, under an action bar whose
 * up button closes the screen.
 */
package com.drabelix.reader.internal.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;

public class UserAgreementActivity extends BaseActivity implements
		APActionBar.OnActionBarListener {

	private APActionBar actionBar;
	private TextView agreementView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context,
				"user_agreement_layout"));

		initActionBar();

		agreementView = (TextView) findViewById(ResourceUtil.getId(context,
				"agreement_view"));
		// The asset is read into a String on the main thread during onCreate, so the whole text is
		// set before the screen is first drawn.
		String txt = APUtil.getAssetContent(this, "agreement.txt");
		agreementView.setText(txt);
	}

	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(context,
				"action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("协议");
		actionBar.setOnActionBarListener(this);
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View view) {

	}
}
