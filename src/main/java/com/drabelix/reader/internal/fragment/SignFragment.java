/*
 * Builds the sign-in form, checks the two fields and sends one login request at a time through
 * SimpleJsonTask, which reports back in onAsyncTaskFinish. The requesting flag and the progress
 * dialog are set together in submitLogin and cleared together in the callback, so a second tap
 * while a request is pending does nothing. On success, the reply's profile fields are written over
 * the locally stored user, a LoginEvent is submitted to the reader model and the activity ends.
 * The sign-up link asks the host SignActivity to switch to its sign-up fragment.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.task.APAsyncTask.OnAsyncTaskListener;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.drabelix.reader.internal.ReaderSession;
import com.drabelix.reader.internal.activity.SignActivity;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.LoginKuaiTingRequest;
import com.drabelix.reader.internal.json.response.LoginKuaiTingResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.task.LoginEvent;
import com.drabelix.reader.internal.widget.ClearableTextWatcher;
import com.drabelix.reader.internal.widget.PasswordToggleListener;

/**
 * Sign-in screen of SignActivity: phone and password are sent as "loginkuaiting"; on ret "1" the
 * user is stored locally (JsonRequest has kept the token) and the screen closes with RESULT_OK.
 */
public class SignFragment extends BaseFragment implements OnClickListener,
		OnAsyncTaskListener, OnActionBarListener {
	private EditText usernameInput;
	private EditText passwordInput;
	private Button loginButton;
	private TextView signUpView;
	/**
	 * True from the moment a request is sent until its reply is handled; it blocks duplicate
	 * submissions.
	 */
	private boolean requesting;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				ResourceUtil.getLayoutId(getActivity(), "fragment_sign_in"),
				container, false);
		APActionBar actionBar = (APActionBar) view.findViewById(ResourceUtil
				.getId(getActivity(), "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("登录");
		actionBar.setOnActionBarListener(this);
		usernameInput = (EditText) view.findViewById(ResourceUtil.getId(
				getActivity(), "editor_username"));
		passwordInput = (EditText) view.findViewById(ResourceUtil.getId(
				getActivity(), "editor_password"));
		loginButton = (Button) view.findViewById(ResourceUtil.getId(
				getActivity(), "btn_login"));
		signUpView = (TextView) view.findViewById(ResourceUtil.getId(
				getActivity(), "btn_sign_up"));
		usernameInput.addTextChangedListener(new ClearableTextWatcher(
				usernameInput, view.findViewById(ResourceUtil.getId(
						getActivity(), "delete_name"))));
		passwordInput.addTextChangedListener(new ClearableTextWatcher(
				passwordInput, view.findViewById(ResourceUtil.getId(
						getActivity(), "delete_passwork"))));
		((CheckBox) view.findViewById(ResourceUtil.getId(getActivity(),
				"show_passwork"))).setOnCheckedChangeListener(new PasswordToggleListener(
				passwordInput));
		loginButton.setOnClickListener(this);
		signUpView.setOnClickListener(this);
		return view;
	}

	private void submitLogin() {
		if (requesting) {
			return;
		}
		// The phone number is trimmed but the password is not, so spaces in a password are sent
		// exactly as typed.
		String username = usernameInput.getText().toString().trim();
		String password = passwordInput.getText().toString();
		// The empty checks run in order, so only the first missing field is reported.
		if (TextUtils.isEmpty(username)) {
			APUtil.toast(getActivity(), "请输入手机号", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(password)) {
			APUtil.toast(getActivity(), "请输入密码", Toast.LENGTH_SHORT);
		} else {
			LoginKuaiTingRequest request = new LoginKuaiTingRequest(getActivity());
			request.setUsername(username);
			request.setPassword(password);
			// This fragment is the listener, so the parsed LoginKuaiTingResponse, or null, arrives
			// in onAsyncTaskFinish.
			SimpleJsonTask.from(getActivity(), null, this).configAndExecute(
					request, LoginKuaiTingResponse.class);
			requesting = true;
			showProgressDialog(getString(ResourceUtil.getStringId(getActivity(),
					"net_loading")));
		}
	}

	@Override
	public void onAsyncTaskFinish(String taskId, Object result) {
		// A reply that arrives after the activity has closed is dropped before any state is
		// touched.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		dismissProgressDialog();
		requesting = false;
		// A null result is treated as a network failure.
		LoginKuaiTingResponse response = (LoginKuaiTingResponse) result;
		if (response == null) {
			APUtil.toast(getActivity(), "网络错误", Toast.LENGTH_SHORT);
		} else if ("1".equals(response.getRet())) {
			// Each setter returns the same user object, so the chain updates the stored user and
			// writeIntoLocal saves it in one step. The password is read from the input box at
			// reply time, not from the reply, and bookscount is stored as booklistcount.
			UserInfo.readFromLocal(getActivity()).setUid(response.getUid())
					.setUsername(response.getUsername())
					.setPassword(passwordInput.getText().toString())
					.setNickname(response.getNickname())
					.setExperience(response.getExperience())
					.setContributions(response.getContributions())
					.setReviewcount(response.getReviewcount())
					.setImage(response.getImage())
					.setPersonalizedsignature(response.getPersonalizedsignature())
					.setAttentioncount(response.getAttentioncount())
					.setFanscount(response.getFanscount())
					.setBooklistcount(response.getBookscount())
					.setIsadmin(response.getIsadmin())
					.writeIntoLocal(getActivity());
			// The signed-in account's shelf is merged into this one.
			ReaderSession.getInstance(getActivity()).getReaderModel().submit(new LoginEvent(getActivity()));
			APUtil.toast(getActivity(), "登录成功", Toast.LENGTH_SHORT);
			// setResult comes before finish so that the caller receives RESULT_OK.
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		} else {
			// The server's msg is shown when present; otherwise the generic failure text is shown.
			APUtil.toast(getActivity(), TextUtils.isEmpty(response.getMsg())
					? "登录失败" : response.getMsg(), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onClick(View view) {
		// Only the two views registered in onCreateView reach this method.
		if (loginButton == view) {
			submitLogin();
		} else if (signUpView == view) {
			((SignActivity) getActivity()).showFragment("tag_sign_up");
		}
	}

	@Override
	public void onActionUp(APActionBar bar) {
		// The keyboard is hidden through the username field's window before the activity closes.
		APUtil.hideSoftInputFromWindow(getActivity(), usernameInput);
		getActivity().finish();
	}

	@Override
	public void onAction(APActionBar bar, int actionId, View view) {
	}
}
