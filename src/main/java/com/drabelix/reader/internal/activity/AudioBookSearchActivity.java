/*
 * Runs the audio-book search screen: a search box with live hints, a saved history of recent
 * keywords, a page of popular keyword tags and voice input. Every way of choosing a keyword
 * (typing, the keyboard search action, a hint row, a history row, a popular tag) ends in
 * startSearch. startSearch reports the keyword to the server, moves it to the front of the stored
 * history, opens the result screen and closes this one. Network calls run in AsyncTasks whose
 * results are applied on the UI thread, and each result handler returns early once the activity is
 * finishing. The search mode (exact 1011 or fuzzy 1012) comes from PreferenceStore and decides
 * whether the result screen is asked for a fuzzy search.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.model.APMenuItem;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionDialog;
import com.lanlemex.widget.FlowLayout;
import com.lanlemex.widget.ListLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.iflytek.speech.util.JsonParser;
import com.drabelix.reader.internal.adapter.SearchHintAdapter;
import com.drabelix.reader.internal.adapter.SearchHistoryAdapter;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.entity.SearchPopular;
import com.drabelix.reader.internal.json.entity.SearchHistoryList;
import com.drabelix.reader.internal.util.VoiceInputHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

/**
 * onClick tells the clicked view apart by comparing it by identity with the view fields. The
 * AdapterView item listener serves the popup menu built from menuItems.
 */
public class AudioBookSearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, APActionBar.OnActionBarListener {
	private EditText searchEdit;
	private FrameLayout clearHistoryView;
	private ListLayout historyList;
	private TextView searchButton;
	private VoiceInputHelper voiceRecognizer;
	private ImageView voiceButton;
	private FlowLayout popularLayout;
	private TextView switchButton;
	/**
	 * Page number sent with the next popular-keywords request. It starts at 1 and only advances
	 * after a page returns at least one keyword.
	 */
	private int popularPage;
	private ListView searchList;
	private RelativeLayout switchLayout;

	private Timer timer = null;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	protected ImageView upButton;
	protected TextView searchTypeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(ResourceUtil.getLayoutId(this.context, "activity_book_search"));

		Intent intent = this.getIntent();
		// Keyword passed in by the caller to prefill the box; a missing extra gives null, which
		// setText shows as an empty field.
		String searchKey = intent != null ? intent.getStringExtra("key_search") : "";

		// Only 1011 and 1012 get a label; any other stored value leaves the label empty.
		int searchType = PreferenceStore.getSearchType(this.context);

		String searchInfo = "";
		if (searchType == 1011) {// 精确
			searchInfo = "精确";
		} else if (searchType == 1012) {// 模糊
			searchInfo = "模糊";
		}

		this.findViewById(ResourceUtil.getId(this.context, "top_layout")).setBackgroundColor(this.getResources().getColor(ResourceUtil.getColorId(this.context, "actionbar_blue")));
		this.findViewById(ResourceUtil.getId(this.context, "history_line")).setBackgroundColor(this.getResources().getColor(ResourceUtil.getColorId(this.context, "actionbar_blue")));
		this.findViewById(ResourceUtil.getId(this.context, "switch_line")).setBackgroundColor(this.getResources().getColor(ResourceUtil.getColorId(this.context, "actionbar_blue")));

		this.upButton = (ImageView) this.findViewById(ResourceUtil.getId(this.context, "action_up"));
		this.searchTypeView = (TextView) this.findViewById(ResourceUtil.getId(this.context, "action_search_type"));
		// The mode label is hidden, so its click handler and the mode dialog are reached only if
		// it is made visible again.
		this.searchTypeView.setVisibility(View.GONE);

		this.findViewById(ResourceUtil.getId(this.context, "line_view")).setVisibility(View.GONE);// 隐藏标题下的
		this.findViewById(ResourceUtil.getId(this.context, "view_01")).setVisibility(View.VISIBLE);

		this.searchEdit = (EditText) this.findViewById(ResourceUtil.getId(this.context, "edit_search"));
		this.clearHistoryView = (FrameLayout) this.findViewById(ResourceUtil.getId(this.context, "text_view_clear_history"));
		this.historyList = (ListLayout) this.findViewById(ResourceUtil.getId(this.context, "list_layout"));
		this.searchButton = (TextView) this.findViewById(ResourceUtil.getId(this.context, "search_click"));
		this.voiceButton = (ImageView) this.findViewById(ResourceUtil.getId(this.context, "voice_click"));

		this.searchList = (ListView) this.findViewById(ResourceUtil.getId(this.context, "search_list"));
		// Starts with an empty hint list until the first suggestions response arrives.
		this.searchList.setAdapter(new SearchHintAdapter(this.context, new ArrayList<String>()));
		this.searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String key = (String) searchList.getAdapter().getItem(position);
				startSearch(key);
			}
		});

		this.searchButton.setOnClickListener(this);
		this.voiceButton.setOnClickListener(this);
		this.upButton.setOnClickListener(this);

		this.searchTypeView.setText(searchInfo);
		this.searchTypeView.setOnClickListener(this);

		// The initial text is set before the TextWatcher below is attached, so prefilling does not
		// start a suggestion request.
		this.searchEdit.setText(searchKey);

		this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consumed = false;

				// Only the IME search action is consumed; other editor actions fall through to the
				// default handling.
				if (EditorInfo.IME_ACTION_SEARCH == actionId) {// 搜索
					String key = searchEdit.getText().toString().trim();
					startSearch(key);
					consumed = true;
				}
				return consumed;
			}

		});
		this.searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable edit) {
				String key = edit.toString();
				// For non-empty text the old hints are cleared at once and a new request is
				// started on every edit. Empty text hides the list but keeps its layout space,
				// because it is INVISIBLE rather than GONE.
				if (!TextUtils.isEmpty(key)) {
					searchList.setVisibility(View.VISIBLE);
					searchList.setAdapter(new SearchHintAdapter(context, new ArrayList<String>()));
					loadSuggestions(key);
				} else {
					searchList.setVisibility(View.INVISIBLE);
				}
			}
		});

		this.clearHistoryView.setOnClickListener(this);

		// History rows come from preferences in most-recent-first order, as written by
		// saveHistory.
		this.historyList.setAdapter(new SearchHistoryAdapter(this, this.loadHistory()));
		this.historyList.setOnItemClickListener(new ListLayout.OnItemClickListener() {

			@Override
			public void onItemClick(ListLayout listView, int position, View view) {
				String key = (String) listView.getAdapter().getItem(position);
				startSearch(key);
			}
		});

		this.voiceRecognizer = new VoiceInputHelper(this.context);

		switchButton = (TextView) findViewById(ResourceUtil.getId(this, "switch_click"));
		switchButton.setOnClickListener(this);

		popularLayout = (FlowLayout) findViewById(ResourceUtil.getId(this, "flowlayout"));
		// The first request asks for page 1, and each later tap on the switch button asks for the
		// page after the last non-empty one.
		popularPage = 1;
		this.loadPopular();
	}

	/**
	 * Takes the keyword as given. Only the edit box paths trim it; history, hint and tag keywords
	 * are used unchanged.
	 */
	private void startSearch(String key) {

		// An empty or null keyword only shows a toast, so nothing is sent, saved or opened.
		if (TextUtils.isEmpty(key)) {
			APUtil.toast(this.context, "请输入搜索内容", Toast.LENGTH_SHORT);
		} else {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					Map<String, String> param = new HashMap<String, String>();
					// Logged-out users are reported with user id "-1".
					if (PreferenceStore.isLoggedIn(AudioBookSearchActivity.this)) {
						param.put("user", PreferenceStore.getUid2(AudioBookSearchActivity.this));
					} else {
						param.put("user", "-1");
					}
					param.put("kw", key);
					param.put("mt", "android");

					String requestUrl = "https://api.reader.example/search/audioSubmit";
					// The response is ignored; the background call only reports the keyword and
					// does not block opening the results.
					HttpHunter.postMap(AudioBookSearchActivity.this, requestUrl, param);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
				}
			};
			task.execute();
			// History is saved before navigating, so the keyword is already stored when the result
			// screen opens.
			this.saveHistory(key);
			APUtil.hideSoftInputFromWindow(this.context, this.searchEdit);
			Intent intent = new Intent(this.context, AudioBookSearchResultActivity.class);
			intent.putExtra("key_search", key);
			intent.putExtra("search_type", "0");
			// The stored mode is read again here, so a change made in the mode dialog applies to
			// this search.
			if (PreferenceStore.getSearchType(this.context) == 1012) {
				intent.putExtra("is_fuzzy", true);
			}

			this.startActivity(intent);

			// Finishing removes this screen from the back stack, so Back from the results skips
			// it.
			finish();
		}
	}

	/**
	 * Keeps at most 5 unique keywords, newest first. For example, [a,b,c,d,e] plus c gives
	 * [c,a,b,d,e], and plus f gives [f,a,b,c,d] after the oldest is dropped.
	 */
	private void saveHistory(final String key) {
		if (!TextUtils.isEmpty(key)) {
			SearchHistoryList ht = PreferenceStore.getObject(this, "audio_search_history", SearchHistoryList.class);
			if (ht == null) {
				ht = new SearchHistoryList();
			}
			if (ht.getList() == null) {
				ht.setList(new ArrayList<String>());
			}

			List<String> historyList = ht.getList();
			// Removes only the first match; the list never holds duplicates, because each save
			// removes the old copy first.
			for (int i = 0; i < historyList.size(); i++) {
				String str = historyList.get(i);
				if (key.equals(str)) {
					historyList.remove(i);
					break;
				}
			}

			historyList.add(0, key);
			int maxSize = 5;
			while (historyList.size() > maxSize) {
				historyList.remove(historyList.size() - 1);
			}
			PreferenceStore.putObject(this, "audio_search_history", ht);
		}
	}

	/**
	 * Returns an empty list when nothing is stored or the stored object has no list, so adapters
	 * never get null.
	 */
	private List<String> loadHistory() {
		SearchHistoryList ht = PreferenceStore.getObject(this, "audio_search_history", SearchHistoryList.class);
		List<String> list = ht != null ? ht.getList() : null;
		return list == null ? new ArrayList<String>() : list;
	}

	private void clearHistory() {
		// Storing null empties the history; loadHistory then returns an empty list.
		PreferenceStore.putObject(this, "audio_search_history", null);
	}

	@Override
	public void onResume(boolean firstTime) {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Each recognizer result replaces the box text, isLast is not checked, and setText fires the
	 * TextWatcher, which loads hints for the spoken text.
	 */
	RecognizerDialogListener recognizerListener = new RecognizerDialogListener() {

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			String text = JsonParser.parseIatResult(results.getResultString()).trim();

			LogUtil.i("printResult", text);
			// A result that is only a full stop, in Chinese or ASCII form, is dropped so it does
			// not overwrite the text already in the box.
			if (!"。".equals(text) && !".".equals(text)) {
				searchEdit.setText(text);
			}
		}

		@Override
		public void onError(SpeechError error) {
		}
	};

	@Override
	public void onClick(View v) {
		if (this.searchButton == v) {
			String key = searchEdit.getText().toString().trim();
			this.startSearch(key);
		} else if (this.upButton == v) {
			finish();
		} else if (this.searchTypeView == v) {
			this.showSearchTypeDialog();
		} else if (this.clearHistoryView == v) {
			this.clearHistory();
			this.historyList.setAdapter(new SearchHistoryAdapter(this, this.loadHistory()));
		} else if (this.voiceButton == v) {
			this.startVoiceInput();
		} else if (switchLayout != v && switchButton == v) {
			showProgressDialog(getString(ResourceUtil.getStringId(this.context, "prompt_info")));
			this.loadPopular();
		}
	}

	protected PopupWindow popupWindow;
	protected List<APMenuItem> menuItems;

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View view) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position past the menu items only closes the popup without running an action.
		if (position < this.menuItems.size()) {
			this.onAction(null, this.menuItems.get(position).id, view);
		}
		this.popupWindow.dismiss();
		this.popupWindow = null;
	}

	private void showSearchTypeDialog() {
		APActionDialog.Builder menuBuilder = new APActionDialog.Builder(this.context);
		menuBuilder.setTitle("搜索设置");
		menuBuilder.setOnActionDialogListener(new APActionDialog.OnActionDialogListener() {

			@Override
			public void onDialogAction(APActionDialog actionDialog, int actionId) {
				// Action ids match the stored search-type values, so the chosen id is saved as is.
				if (1011 == actionId) { // 精确

					searchTypeView.setText("精确");
					PreferenceStore.setSearchType(AudioBookSearchActivity.this.context, actionId);

				} else if (1012 == actionId) { // 模糊
					searchTypeView.setText("模糊");
					PreferenceStore.setSearchType(AudioBookSearchActivity.this.context, actionId);
				}
			}
		});
		menuBuilder.addAction(1011, "精确");
		menuBuilder.addAction(1012, "模糊");
		menuBuilder.build().show();
	}

	private void startVoiceInput() {
		this.voiceRecognizer.showDialog(this.recognizerListener);
	}

	@Override
	public void onDestroy() {
		// Any failure while releasing the recognizer is swallowed, so super.onDestroy always runs.
		try {
			this.voiceRecognizer.release();
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	int popularCount;

	/**
	 * Replaces all tags with one TextView per keyword, sharing one layout params object. The
	 * caller passes -2, which is ViewGroup.LayoutParams.WRAP_CONTENT, so each tag is as wide as
	 * its text and 30dp high.
	 */
	public void showPopular(List<SearchPopular> list, int width) {
		int height = APUtil.dp2px(this.context, 30);

		popularLayout.removeAllViews();

		popularCount = list.size();

		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(width, height);
		layoutParams.setMargins(APUtil.dp2px(context, 10), 0, APUtil.dp2px(context, 10), 0);

		for (int i = 0; i < popularCount; i++) {
			SearchPopular popular = list.get(i);
			TextView tv = new TextView(context);
			tv.setPadding(APUtil.dp2px(this.context, 20), 0, APUtil.dp2px(this.context, 20), 0);
			tv.setTextColor(Color.parseColor("#444444"));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			int index = (int) (Math.random() * (double) popularCount);

			tv.setText((popular.getKeyword()));
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setLines(1);
			tv.setBackgroundResource(ResourceUtil.getDrawableId(this.context, "search_tag_bg"));
			// The tag holds the keyword that tagClickListener reads back and passes to
			// startSearch.
			tv.setTag(popular.getKeyword());
			tv.setOnClickListener(tagClickListener);
			popularLayout.addView(tv, layoutParams);
		}
	}

	/**
	 * Fetches the current popularPage in the background and renders it in onPostExecute on the UI
	 * thread.
	 */
	public void loadPopular() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> args = new HashMap<String, String>();
				args.put("pageNum", "" + popularPage);
				String requestUrl = "https://api.reader.example/search/audioPopular";
				String result = HttpHunter.postMap(AudioBookSearchActivity.this, requestUrl, args);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				showPopularResult(result);
			}

			protected void showPopularResult(String result) {
				// Skips all UI work when the activity is closing, which also leaves the progress
				// dialog untouched.
				if (AudioBookSearchActivity.this.isFinishing()) {
					return;
				}

				dismissProgressDialog();

				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// Only ret equal to the string "1" counts as success. The data field is
						// itself read as a string and parsed again as a JSON object.
						if (jsonObject.has("ret") && "1".equals(jsonObject.getString("ret"))) {
							if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
								JSONObject jsonData = new JSONObject(jsonObject.getString("data"));
								List<SearchPopular> list = new ArrayList<SearchPopular>();
								if (jsonData.has("list") && !TextUtils.isEmpty(jsonData.getString("list"))) {
									Gson gson = new Gson();
									list = gson.fromJson(jsonData.getString("list"), new TypeToken<ArrayList<SearchPopular>>() {
									}.getType());
									// An empty page leaves both the page number and the shown tags
									// unchanged; any parse error is printed and the shown tags are
									// kept as well.
									if (list.size() > 0) {
										popularPage++;
										showPopular(list, -2);
									}
								}
							}
						}
					} catch (Exception e) {// 异常控制
						e.printStackTrace();
					}
				}
			}
		};
		task.execute();
	}

	View.OnClickListener tagClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String key = (String) v.getTag();
			startSearch(key);
		}
	};

	/**
	 * Results come back in onPostExecute; each call sets the hint adapter independently of other
	 * calls still in flight.
	 */
	public void loadSuggestions(final String query) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// The one-argument URLEncoder.encode encodes with the platform default charset.
				String url = String.format("http://api.zhuishushenqi.com/book/auto-complete?query=%s", URLEncoder.encode(query));
				String result = HttpHunter.get(url);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				showSuggestions(result);
			}

			protected void showSuggestions(String result) {
				if (AudioBookSearchActivity.this.isFinishing()) {
					return;
				}

				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						// The response must have ok set to true and a keywords array of strings;
						// anything else leaves the empty hint list set in afterTextChanged.
						if (jsonObject.has("ok") && jsonObject.getBoolean("ok")) {
							if (jsonObject.has("keywords") && !TextUtils.isEmpty(jsonObject.getString("keywords"))) {
								Gson gson = new Gson();
								List<String> list = gson.fromJson(jsonObject.getString("keywords"), new TypeToken<ArrayList<String>>() {
								}.getType());
								searchList.setAdapter(new SearchHintAdapter(context, list));
							}
						}
					} catch (Exception e) {// 异常控制
						e.printStackTrace();
					}
				}
			}
		};
		task.execute();
	}
}
