/*
 * Runs the sign-up form. It checks the phone, nickname, password and optional code, then sends a
 * registration request through SimpleJsonTask. submitRegistration builds the request only after
 * every check passes and sets requesting, which blocks further submits until onAsyncTaskFinish
 * passes the response to handleRegisterResponse. requestVerifyCode is a separate path: it posts
 * the phone number in its own AsyncTask and starts the countdown on success. On a successful
 * registration the account fields are written to local UserInfo, the activity result is set to OK
 * and the activity finishes. The up action instead tells SignActivity to show the sign-in
 * fragment.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.task.APAsyncTask.OnAsyncTaskListener;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.lanlemex.widget.CountDownTextView;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.activity.UserAgreementActivity;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.RegKuaiTingRequest;
import com.drabelix.reader.internal.json.response.RegKuaiTingResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.util.PhoneValidator;
import com.drabelix.reader.internal.widget.ClearableTextWatcher;
import com.drabelix.reader.internal.widget.PasswordToggleListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpFragment extends BaseFragment implements OnClickListener,
		OnAsyncTaskListener, OnActionBarListener {
	private APActionBar actionBar;
	private EditText usernameInput;
	private EditText nicknameInput;
	private EditText passwordInput;
	private Button submitButton;
	private LinearLayout manLayout;
	private CheckBox manCheckBox;
	private LinearLayout womanLayout;
	private CheckBox womanCheckBox;
	/**
	 * This is true from dispatch until handleRegisterResponse runs. While it is true,
	 * submitRegistration does nothing.
	 */
	private boolean requesting;
	private CountDownTextView codeButton;
	private EditText codeInput;
	private CheckBox showPasswordCheckBox;
	private TextView agreementView;
	private CheckBox clauseCheckBox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(
				ResourceUtil.getLayoutId(getActivity(), "fragment_sign_up"),
				container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		initActionBar(view);
		usernameInput = (EditText) view.findViewById(ResourceUtil.getId(
				getActivity(), "editor_username"));
		nicknameInput = (EditText) view.findViewById(ResourceUtil.getId(
				getActivity(), "editor_nickname"));
		passwordInput = (EditText) view.findViewById(ResourceUtil.getId(
				getActivity(), "editor_password"));
		submitButton = (Button) view.findViewById(ResourceUtil.getId(
				getActivity(), "btn_submit"));
		manLayout = (LinearLayout) view.findViewById(ResourceUtil.getId(
				getActivity(), "layout_man"));
		manCheckBox = (CheckBox) view.findViewById(ResourceUtil.getId(
				getActivity(), "checkbox_man"));
		womanLayout = (LinearLayout) view.findViewById(ResourceUtil.getId(
				getActivity(), "layout_woman"));
		womanCheckBox = (CheckBox) view.findViewById(ResourceUtil.getId(
				getActivity(), "checkbox_woman"));
		codeButton = (CountDownTextView) view.findViewById(ResourceUtil.getId(
				getActivity(), "btn_get_code"));
		codeInput = (EditText) view.findViewById(ResourceUtil.getId(
				getActivity(), "editor_code"));
		showPasswordCheckBox = (CheckBox) view.findViewById(ResourceUtil
				.getId(getActivity(), "show_passwork"));
		agreementView = (TextView) view.findViewById(ResourceUtil.getId(
				getActivity(), "agreement_view"));
		clauseCheckBox = (CheckBox) view.findViewById(ResourceUtil.getId(
				getActivity(), "select_clause"));

		usernameInput.addTextChangedListener(new ClearableTextWatcher(
				usernameInput, view.findViewById(ResourceUtil.getId(
						getActivity(), "delete_name"))));
		nicknameInput.addTextChangedListener(new ClearableTextWatcher(
				nicknameInput, view.findViewById(ResourceUtil.getId(
						getActivity(), "delete_nickname"))));
		passwordInput.addTextChangedListener(new ClearableTextWatcher(
				passwordInput, view.findViewById(ResourceUtil.getId(
						getActivity(), "delete_passwork"))));
		showPasswordCheckBox.setOnCheckedChangeListener(new PasswordToggleListener(
				passwordInput));

		manLayout.setOnClickListener(this);
		womanLayout.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		codeButton.setOnClickListener(this);
		agreementView.setOnClickListener(this);

		clauseCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The selected state is the inverse of the clause box, and the button
						// accepts clicks only while the box is checked.
						submitButton.setSelected(!isChecked);
						submitButton.setClickable(isChecked);
					}
				});
	}

	private void initActionBar(View view) {
		actionBar = (APActionBar) view.findViewById(ResourceUtil.getId(
				getActivity(), "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("注册");
		actionBar.setOnActionBarListener(this);
	}

	private void submitRegistration() {
		if (!requesting) {
			// Only the phone number is trimmed. The nickname and password are sent as typed, so a
			// password of "  abc " counts as six characters.
			String mobile = usernameInput.getText().toString().trim();
			String nickname = nicknameInput.getText().toString();
			String password = passwordInput.getText().toString();
			String code = codeInput.getText().toString();

			if (TextUtils.isEmpty(mobile)) {
				APUtil.toast(getActivity(), "请输入手机号", Toast.LENGTH_SHORT);
				return;
			} else {
				// If the validator rejects the number, this method returns without a toast of its
				// own.
				if (PhoneValidator.isPhoneNumber(getActivity(), mobile)) {
					if (TextUtils.isEmpty(nickname)) {
						APUtil.toast(getActivity(), "请输入昵称",
								Toast.LENGTH_SHORT);
						return;
					} else {
						int len = password.length();
						// Both bounds are inclusive: lengths 6 and 16 pass, while 5 and 17 are
						// rejected.
						if (len < 6 || len > 16) {
							APUtil.toast(getActivity(), "请输入6到16位密码",
									Toast.LENGTH_SHORT);
							return;
						}
						RegKuaiTingRequest request = new RegKuaiTingRequest(
								getActivity());
						request.setUsername(mobile);
						request.setNickname(nickname);
						request.setPassword(password);
						// The code is optional. If empty, setCode is skipped; if present, it must
						// be exactly six characters of any kind, so "12345" is rejected.
						if (!TextUtils.isEmpty(code)) {
							if (code.length() != 6) {
								APUtil.toast(getActivity(), "请输入正确的验证码",
										Toast.LENGTH_SHORT);
								return;
							}
							request.setCode(code);
						}
						if (!clauseCheckBox.isChecked()) {
							APUtil.toast(getActivity(), "请输入昵称",
									Toast.LENGTH_SHORT);
						} else {
							// Gender is "1" only when the man box is checked and "2" otherwise,
							// including when neither box is checked.
							request.setGender(manCheckBox.isChecked() ? "1"
									: "2");
							SimpleJsonTask.from(getActivity(), null, this)
									.configAndExecute(request,
											RegKuaiTingResponse.class);
							// The flag is set right after dispatch and cleared in
							// handleRegisterResponse.
							requesting = true;
							showProgressDialog(getString(ResourceUtil
									.getStringId(getActivity(), "net_loading")));
						}
					}
				}
			}
		}
	}

	private void handleRegisterResponse(RegKuaiTingResponse response) {
		// The dialog and the flag are reset first, so every outcome, including a null response,
		// allows a new attempt.
		dismissProgressDialog();
		requesting = false;
		if (response != null) {
			if ("1".equals(response.getRet())) {
				getActivity().setResult(Activity.RESULT_OK);
				// The uid comes from the response and the other fields from the current inputs,
				// with the phone trimmed as it was in the request. The chained setters end in
				// writeIntoLocal.
				UserInfo info = UserInfo.readFromLocal(getActivity());
				info.setUid(response.getUid())
						.setUsername(usernameInput.getText().toString().trim())
						.setPassword(passwordInput.getText().toString())
						.setNickname(nicknameInput.getText().toString())
						.writeIntoLocal(getActivity());
				APUtil.toast(getActivity(), "注册成功", Toast.LENGTH_SHORT);
				getActivity().finish();
			} else {
				String tips = "";
				// 返回码: 1 成功, 2 用户名已存在, 3 密码不符合要求, 4 注册异常, 5 使用服务端消息
				if ("2".equals(response.getRet())) {
					if (!TextUtils.isEmpty(response.getMsg())) {
						tips = response.getMsg();
					} else {
						tips = "用户名已存在";
					}
				} else if ("3".equals(response.getRet())) {
					tips = "您输入的密码不符合要求";
				} else if ("4".equals(response.getRet())) {
					tips = "注册异常";
				} else if ("5".equals(response.getRet())) {
					tips = response.getMsg();
				}
				// This catches ret 5 with an empty msg and any code outside 2 to 5. For example,
				// ret "7" shows the fallback text.
				if (TextUtils.isEmpty(tips)) {
					tips = "未知错误";
				}
				APUtil.toast(getActivity(), tips, Toast.LENGTH_SHORT);
			}
		} else {
			// A null result is reported as a network error.
			APUtil.toast(getActivity(), "网络错误", Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onClick(View view) {
		if (submitButton == view) {
			submitRegistration();
		} else if (manLayout == view) {
			// The two layouts act as a radio pair: tapping the unchecked side checks it and clears
			// the other. Tapping the side already checked changes nothing, so neither box can be
			// cleared this way.
			if (!manCheckBox.isChecked()) {
				manCheckBox.setChecked(true);
				womanCheckBox.setChecked(false);
			}
		} else if (womanLayout == view) {
			if (!womanCheckBox.isChecked()) {
				womanCheckBox.setChecked(true);
				manCheckBox.setChecked(false);
			}
		} else if (codeButton == view) {
			String mobile = usernameInput.getText().toString().trim();
			if (TextUtils.isEmpty(mobile)) {
				APUtil.toast(getActivity(), "请输入手机号", Toast.LENGTH_SHORT);
				return;
			} else {
				// A number the validator rejects sends no code request.
				if (PhoneValidator.isPhoneNumber(getActivity(), mobile)) {
					requestVerifyCode(mobile);
				}
			}
		} else if (agreementView == view) {
			startActivity(new Intent(getActivity(), UserAgreementActivity.class));
		}
	}

	@Override
	public void onActionUp(APActionBar bar) {
		// The keyboard is hidden before SignActivity switches to the sign-in fragment.
		APUtil.hideSoftInputFromWindow(getActivity(), usernameInput);
		((SignActivity) getActivity()).showFragment("tag_sign_in");
	}

	@Override
	public void onAction(APActionBar bar, int actionId, View view) {
	}

	@Override
	public void onAsyncTaskFinish(String taskId, Object result) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		// This listener is passed only by submitRegistration, so the result is cast to the
		// registration response type.
		handleRegisterResponse((RegKuaiTingResponse) result);
	}

	public void requestVerifyCode(final String phone) {
		showProgressDialog(getString(ResourceUtil.getStringId(getActivity(),
				"net_loading")), true);
		// The code button stays disabled while the request runs and is re-enabled in
		// onPostExecute, unless the activity is gone by then.
		codeButton.setEnabled(false);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("phone", phone);
				String returnStr = HttpHunter.postMap(getActivity(),
						"https://api.reader.example/novel/get_validatecode", map);
				return returnStr;
			}

			protected void onPostExecute(String result) {
				// When the activity is gone, the method returns before it touches the dialog or
				// the views.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				dismissProgressDialog();
				codeButton.setEnabled(true);
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(getActivity(), "获取验证码失败",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject object = new JSONObject(result);
						if (object.has("ret")
								&& "1".equals(object.getString("ret"))) {
							Toast.makeText(getActivity(), "验证码已发送",
									Toast.LENGTH_SHORT).show();
							// The countdown starts only after the server returns ret "1".
							codeButton.start();
						} else {
							Toast.makeText(getActivity(), "获取验证码失败",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A reply that is not valid JSON is only logged. The dialog is already
						// dismissed and the button re-enabled, so no toast appears.
						e.printStackTrace();
					}
				}
			};
		}.execute();
	}
}
