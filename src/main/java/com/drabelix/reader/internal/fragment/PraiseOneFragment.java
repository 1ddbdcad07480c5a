/*
 * Loads a suggested review text from the server, lets the user copy it and pick a store from a
 * fixed list, then submits the text with the chosen store id and opens a two-button prompt.
 * loadMessage runs when the view is created and stores the text in msgContent, which submitComment
 * later posts along with shopId. A successful submit saves commentId and shows the prompt. One
 * button hands commentId straight to the hosting PraiseActivity. The other opens the store listing
 * with request code 10000; on return, onActivityResult sets a flag that onResume consumes to make
 * the same handoff.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.view.ActionSheetDialog;
import com.lanlemex.widget.APPromptDialog;
import com.lanlemex.widget.OnDialogClickListener;
import com.drabelix.reader.internal.activity.PraiseActivity;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.entity.ShopInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PraiseOneFragment extends BaseFragment implements View.OnClickListener {
	private Button submitButton;
	private FrameLayout shopLayout;
	private TextView shopText, msgText, copyText;

	private String msgContent;
	/**
	 * Holds nine id/title entries appended by initShops; the action sheet shows them as its items.
	 */
	private List<ShopInfo> shopList = new ArrayList<>();
	/**
	 * shopId starts as the first entry's id until the user picks another; commentId is set only by
	 * a successful submit.
	 */
	private String shopId, commentId;
	private boolean copied;
	private APPromptDialog promptDialog;
	/**
	 * Set by onActivityResult for request code 10000 and cleared by onResume, so the handoff to
	 * the upload step happens once per return from the store.
	 */
	private boolean returnedFromStore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_praise_one_layout"), container, false);
		initViews(view);
		// Runs after initViews because handleResult writes into msgText.
		loadMessage();
		return view;
	}

	private void initViews(View v) {
		initShops();
		msgText = (TextView) v.findViewById(ResourceUtil.getId(getActivity(), "msg"));
		copyText = (TextView) v.findViewById(ResourceUtil.getId(getActivity(), "copy_click"));
		submitButton = (Button) v.findViewById(ResourceUtil.getId(getActivity(), "btn_submit"));
		shopLayout = (FrameLayout) v.findViewById(ResourceUtil.getId(getActivity(), "select_shop"));
		shopText = (TextView) v.findViewById(ResourceUtil.getId(getActivity(), "shop_text"));
		submitButton.setOnClickListener(this);
		shopLayout.setOnClickListener(this);
		copyText.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onActivityResult is delivered before onResume, so a flag set there is already visible
		// here; it is cleared first so later resumes do not repeat the handoff.
		if(returnedFromStore) {
			returnedFromStore = false;
			if(getActivity() != null) {
				((PraiseActivity) getActivity()).showPraise(commentId);
			}
		}
	}

	private void initShops() {
		// Default matches the first list entry, so a submit without a selection still sends a
		// valid store id.
		shopId = "50001";
		shopList.add(new ShopInfo("50001", "百度手机助手"));
		shopList.add(new ShopInfo("50002", "应用宝"));
		shopList.add(new ShopInfo("50003", "360手机助手"));
		shopList.add(new ShopInfo("50004", "小米应用商店"));
		shopList.add(new ShopInfo("50005", "豌豆荚"));
		shopList.add(new ShopInfo("50006", "华为应用市场"));
		shopList.add(new ShopInfo("50007", "魅族应用商店"));
		shopList.add(new ShopInfo("50008", "vivo应用商店"));
		shopList.add(new ShopInfo("50009", "OPPO软件商店"));
	}

	@Override
	public void onClick(View view) {
		if (submitButton == view) {
			submitComment();
		} else if (shopLayout == view) {
			// The sheet is built from ShopInfo objects, so each clicked item is cast back to
			// ShopInfo to update the label and shopId.
			new ActionSheetDialog(getActivity()).showActionSheetDialog(shopList, "title", new ActionSheetDialog.OnItemClickListener() {
				@Override
				public void onClick(Object item) {
					selectShop((ShopInfo) item);
				}

				public void selectShop(ShopInfo item) {
					shopText.setText(item.getTitle());
					shopId = item.getId();
				}
			});
		} else if(copyText == view) {
			String content = msgText.getText().toString();
			// Copies only after a loaded message has filled msgText; an empty view does nothing.
			if(!TextUtils.isEmpty(content)) {
				copyToClipboard(content);
			}
		}
	}

	public void loadMessage() {
		// The progress dialog is shown on the UI thread before the background request, and
		// handleResult dismisses it.
		showProgressDialog(getString(ResourceUtil.getStringId(getActivity(), "net_loading")), true);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				return request();
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}

			protected String request() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", PreferenceStore.getUid2(getActivity()));
				return HttpHunter.postMap(getActivity(), "https://api.reader.example/comment/queryMsg", map);
			}

			protected void handleResult(String result) {
				// The response can arrive after the activity is gone or finishing, so the method
				// returns before touching any views.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				dismissProgressDialog();
				String errorMsg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						String msg = "";
						if (json.has("msg")) {
							msg = json.getString("msg");
						}
						// Success requires a "ret" field equal to "1"; anything else shows the
						// server's msg or falls back to the net_error string.
						if (json.has("ret") && "1".equals(json.getString("ret"))) {
							if (json.has("data")) {
								// msgContent keeps the text for submitComment; if "data" is
								// missing it stays as before.
								msgContent = json.getString("data");
								msgText.setText(msgContent);
							}
						} else {
							msg = TextUtils.isEmpty(msg) ? errorMsg : msg;
							APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					APUtil.toast(getActivity(), errorMsg, Toast.LENGTH_SHORT);
				}
			}
		}.execute();
	}

	private void copyToClipboard(String content) {
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(content);
		copied = true;
		Toast.makeText(getActivity(), "已复制到剪切板！", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The flag is set whatever resultCode the store returns; only the request code from the
		// store launch is checked.
		if(requestCode == 10000) {
			returnedFromStore = true;
		}
	}

	public void submitComment() {
		showProgressDialog(getString(ResourceUtil.getStringId(getActivity(), "net_loading")), true);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				return request();
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}

			protected String request() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", PreferenceStore.getUid2(getActivity()));
				// Sends whatever loadMessage stored, which is null if that request has not
				// succeeded.
				map.put("msg", msgContent);
				map.put("appStore", shopId);
				// The version name gets a "V" prefix, e.g. "2.3.1" is sent as "V2.3.1".
				map.put("appVersion", "V" + APUtil.getVersionName(getActivity()));
				return HttpHunter.postMap(getActivity(), "https://api.reader.example/comment/add", map);
			}

			protected void handleResult(String result) {
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				dismissProgressDialog();
				String errorMsg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						String msg = "";
						if (json.has("msg")) {
							msg = json.getString("msg");
						}
						if (json.has("ret") && "1".equals(json.getString("ret"))) {
							if (json.has("data")) {
								JSONObject dataObject = json.getJSONObject("data");
								// The prompt appears only when data.id is present and non-empty; a
								// success without an id closes the progress dialog and shows
								// nothing.
								if (dataObject.has("id") && !TextUtils.isEmpty(dataObject.getString("id"))) {
									commentId = dataObject.getString("id");
									showPromptDialog(commentId);
								}
							}
						} else {
							msg = TextUtils.isEmpty(msg) ? errorMsg : msg;
							APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					APUtil.toast(getActivity(), errorMsg, Toast.LENGTH_SHORT);
				}
			}
		}.execute();
	}

	/**
	 * cId is captured for the upload button; the store path relies on the commentId field instead.
	 */
	public void showPromptDialog(final String cId) {
		promptDialog = APPromptDialog.Builder.from(getActivity()).setTitle("提示").setMsg("请选择下一步操作").setRightButton("上传截图", getResources().getColor(ResourceUtil.getColorId(getActivity(), "black_01")), new OnDialogClickListener() {
			@Override
			public void onDialogClick(Dialog dialog) {
				if(dialog != null) {
					dialog.dismiss();
				}
				if(getActivity() != null) {
					((PraiseActivity) getActivity()).showPraise(cId);
				}
			}
		}).setLeftButton("去评价", getResources().getColor(ResourceUtil.getColorId(getActivity(), "bg_actionbar")), new OnDialogClickListener() {
			@Override
			public void onDialogClick(Dialog dialog) {
				if(dialog != null) {
					dialog.dismiss();
				}
				try {
					Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Started from the fragment, so this fragment's onActivityResult receives
					// request code 10000.
					startActivityForResult(intent, 10000);
				} catch (Exception e) {
				}
			}
		}).create();
		promptDialog.show();
	}
}
