/*
 * One screen serves two flows, chosen by the boolean extra "type" (default true): resetting a
 * password, or binding a phone number to the current account. Both flows request an SMS code
 * through sendValidateCode. On submit, the inputs are checked in order and the form is sent to
 * either resetPassword or bindPhone. resetMode is read before initActionBar and the button label
 * are set up, because both depend on it.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.CountDownTextView;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.util.PhoneValidator;
import com.drabelix.reader.internal.widget.ClearableTextWatcher;
import com.drabelix.reader.internal.widget.PasswordToggleListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener , APActionBar.OnActionBarListener{
	
	private EditText usernameEdit ;
	private EditText codeEdit ;
	private EditText passwordEdit ;
	private EditText passwordAgainEdit ;
	private CheckBox showPasswordBox ;
	private CheckBox showPasswordAgainBox ;
	private APActionBar actionBar ;
	/**
	 * True for the password-reset flow and false for phone binding. It picks the title, the button
	 * label, whether the confirmation field is checked, and which request is sent.
	 */
	private boolean resetMode ;
	private CountDownTextView codeButton ;
	private Button submitButton ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "layout_forgot_password"));
		resetMode = getIntent().getBooleanExtra("type", true) ;
		initActionBar() ;
		usernameEdit = (EditText) findViewById(ResourceUtil.getId(this, "editor_username"));
		codeEdit = (EditText) findViewById(ResourceUtil.getId(this, "editor_code"));
		passwordEdit = (EditText) findViewById(ResourceUtil.getId(this, "editor_password"));
		passwordAgainEdit = (EditText) findViewById(ResourceUtil.getId(this, "editor_password_again"));
		showPasswordBox = (CheckBox) findViewById(ResourceUtil.getId(this, "show_passwork"));
		showPasswordAgainBox = (CheckBox) findViewById(ResourceUtil.getId(this, "show_passwork_again"));
		codeButton = (CountDownTextView) findViewById(ResourceUtil.getId(this, "btn_get_code"));
		submitButton = (Button) findViewById(ResourceUtil.getId(this, "btn_submit"));
		if(resetMode){
			submitButton.setText("提交");
		}else{
			submitButton.setText("确认绑定");
		}
		// Each of these three fields gets a watcher paired with a view looked up by name; the code
		// field gets none.
		usernameEdit.addTextChangedListener(new ClearableTextWatcher(usernameEdit , findViewById(ResourceUtil.getId(this, "delete_name"))));
		passwordEdit.addTextChangedListener(new ClearableTextWatcher(passwordEdit , findViewById(ResourceUtil.getId(this, "delete_passwork"))));
		passwordAgainEdit.addTextChangedListener(new ClearableTextWatcher(passwordAgainEdit , findViewById(ResourceUtil.getId(this, "delete_passwork_again"))));
		// Each checkbox is bound to its own password field through PasswordToggleListener.
		showPasswordBox.setOnCheckedChangeListener(new PasswordToggleListener(passwordEdit));
		showPasswordAgainBox.setOnCheckedChangeListener(new PasswordToggleListener(passwordAgainEdit));
		codeButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		// Pre-fills the phone field with the stored username unless the stored utype equals
		// "10000".
		UserInfo ui = UserInfo.readFromLocal(context);
		if(!"10000".equals(ui.getUtype())){
			usernameEdit.setText(ui.getUsername());
		}
	}
	
	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(this, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		if(resetMode){
			actionBar.setTitle("重置密码");
		}else{
			actionBar.setTitle("绑定手机号");
		}
		actionBar.setOnActionBarListener(this);
	}
	
	@Override
	public void onAction(APActionBar actionBar, int actionId, View actionView) {
		
	}
	
	@Override
	public void onActionUp(APActionBar actionBar) {
		setResult(RESULT_CANCELED);
		ForgotPasswordActivity.this.finish();
	}
	
	@Override
	public void onClick(View v) {
		if(codeButton == v){
			// The number is trimmed before the checks. When PhoneValidator rejects it, this method
			// sends nothing and shows no toast of its own.
			String usernameInfo = usernameEdit.getText().toString().trim();
			if(TextUtils.isEmpty(usernameInfo)){
				APUtil.toast(this, "请输入手机号", Toast.LENGTH_SHORT);
				return ;
			}
			if(PhoneValidator.isPhoneNumber(this, usernameInfo)){
				sendValidateCode(usernameInfo);
			}
		}else if(submitButton == v){
			String usernameInfo = usernameEdit.getText().toString().trim();
			// Unlike the phone number, the code and the passwords are not trimmed, so spaces count
			// toward their lengths.
			String codeInfo = codeEdit.getText().toString();
			String passwordInfo = passwordEdit.getText().toString();
			String passwordAgainInfo = passwordAgainEdit.getText().toString();
			if(TextUtils.isEmpty(usernameInfo)){
				APUtil.toast(this, "请输入手机号", Toast.LENGTH_SHORT);
				return ;
			}
			if(!PhoneValidator.isPhoneNumber(this, usernameInfo)){
				return ;
			} 
			if(TextUtils.isEmpty(codeInfo)){
				APUtil.toast(this, "请输入验证码", Toast.LENGTH_SHORT);
				return ;
			}
			// The code must be exactly six characters; "12345" or "1234567" is rejected.
			if(codeInfo.length() != 6){
				APUtil.toast(this, "请输入正确的验证码", Toast.LENGTH_SHORT);
				return ;
			}
			// The bounds are inclusive: 6 and 16 characters pass, while 5 or 17 show the length
			// toast.
			int length = passwordInfo.length();
			if(length < 6 || length > 16){
				APUtil.toast(this, "请输入6到16位密码", Toast.LENGTH_SHORT);
				return ;
			}
			// The confirmation field is compared only in reset mode; in bind mode its contents are
			// ignored.
			if(resetMode && !passwordInfo.equals(passwordAgainInfo)){
				APUtil.toast(this, "两次输入的密码不一致", Toast.LENGTH_SHORT);
				return ;
			}
			if(resetMode){
				resetPassword(usernameInfo, codeInfo, passwordInfo);
			}else{
				bindPhone(usernameInfo, codeInfo, passwordInfo);
			}
		}
	}
	
	public void sendValidateCode(final String phone) { 
		showProgressDialog(getString(ResourceUtil.getStringId(this, "net_loading")), true);
		// The button stays disabled while the request is in flight, which blocks a second tap from
		// sending again; onPostExecute enables it again.
		codeButton.setEnabled(false);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("phone", phone);
				return HttpHunter.postMap(ForgotPasswordActivity.this, "https://api.reader.example/novel/get_validatecode", data);
			}

			@Override
			protected void onPostExecute(String result) {
				if(ForgotPasswordActivity.this == null || ForgotPasswordActivity.this.isFinishing()){
					return;
				}
				dismissProgressDialog();
				codeButton.setEnabled(true);
				if(TextUtils.isEmpty(result)){
					Toast.makeText(ForgotPasswordActivity.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject jo = new JSONObject(result);
						if(jo.has("ret") && "1".equals(jo.getString("ret"))){
							Toast.makeText(ForgotPasswordActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
							// The countdown starts only after the server answers "ret" equal to
							// "1". An empty or rejected answer leaves the button ready to be
							// tapped again at once.
							codeButton.start();
						}else{
							Toast.makeText(ForgotPasswordActivity.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// If the body is not valid JSON, only the stack trace is printed. The
						// dialog is already gone and the button is already enabled, but no toast
						// is shown.
						e.printStackTrace();
					} 					
				}
			}
		}.execute();
	}
	
	public void resetPassword(final String phone, final String code, final String newPassword) { 
		showProgressDialog(getString(ResourceUtil.getStringId(this, "net_loading")), true);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("phone", phone);
				data.put("code", code);
				data.put("newpassword", newPassword);
				return HttpHunter.postMap(ForgotPasswordActivity.this, "https://api.reader.example/novel/reset_password", data);
			}

			@Override
			protected void onPostExecute(String result) {
				if(ForgotPasswordActivity.this == null || ForgotPasswordActivity.this.isFinishing()){
					return;
				}
				dismissProgressDialog(); 
				if(TextUtils.isEmpty(result)){
					Toast.makeText(ForgotPasswordActivity.this, "密码重置失败", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject jo = new JSONObject(result);
						if(jo.has("ret") && "1".equals(jo.getString("ret"))){
							Toast.makeText(ForgotPasswordActivity.this, "密码重置成功", Toast.LENGTH_SHORT).show();
							// A successful reset closes the screen with RESULT_CANCELED and no
							// result data.
							setResult(RESULT_CANCELED);
							ForgotPasswordActivity.this.finish();
						}else{
							String msg ;
							// Shows the server's "msg" when it is present and non-empty; otherwise
							// the default failure text is shown.
							if(!jo.has("msg") || TextUtils.isEmpty((msg = jo.getString("msg")))){
								msg = "密码重置失败" ;
							}
							Toast.makeText(ForgotPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 					
				}
			}
		}.execute();
	} 
	
	public void bindPhone(final String phone, final String code, final String password) { 
		showProgressDialog(getString(ResourceUtil.getStringId(this, "net_loading")), true);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> data = new HashMap<String, String>();
				// The account to bind is taken from PreferenceStore, not from the form.
				data.put("uid", PreferenceStore.getUid2(context));
				data.put("mobile", phone);
				data.put("code", code);
				data.put("pass", password);
				return HttpHunter.postMap(ForgotPasswordActivity.this, "https://api.reader.example/novel/bindPhone", data);
			}

			@Override
			protected void onPostExecute(String result) {
				if(ForgotPasswordActivity.this == null || ForgotPasswordActivity.this.isFinishing()){
					return;
				}
				dismissProgressDialog(); 
				if(TextUtils.isEmpty(result)){
					Toast.makeText(ForgotPasswordActivity.this, "绑定失败", Toast.LENGTH_SHORT).show();
				}else{
					try {
						JSONObject jo = new JSONObject(result);
						if(jo.has("ret") && "1".equals(jo.getString("ret"))){
							Toast.makeText(ForgotPasswordActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
							// Only a successful bind returns RESULT_OK, carrying the bound number
							// in the "phone" extra.
							Intent data = new Intent();
							data.putExtra("phone", phone);
							setResult(RESULT_OK, data);
							ForgotPasswordActivity.this.finish();
						}else{
							String msg ;
							// Same fallback as in resetPassword: the server's "msg" if it is
							// non-empty, otherwise the default failure text.
							if(!jo.has("msg") || TextUtils.isEmpty((msg = jo.getString("msg")))){
								msg = "绑定失败" ;
							}
							Toast.makeText(ForgotPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 					
				}
			}
		}.execute();
	} 

}
