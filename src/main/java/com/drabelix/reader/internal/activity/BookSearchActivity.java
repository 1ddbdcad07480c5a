/*
 * Drives a search screen: a text box with voice input, live suggestions, a stored history of the
 * last five queries, pages of popular keywords, a search-mode choice and a native ad that
 * refreshes itself. Every way of choosing a query (search button, keyboard search action,
 * suggestion row, history row, popular tag) leads into startSearch. That method reports the query
 * to the server, saves it to history, hands it to BookSearchResultActivity and closes this screen.
 * Network calls run in AsyncTasks whose onPostExecute checks isFinishing before touching views.
 * The ad loads once in onCreate and then reloads every six seconds, through a Timer that posts to
 * ActivityHandler while the screen is resumed.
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
import android.view.WindowManager;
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
import com.qq.e.ads.cfg.DownAPPConfirmPolicy;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Serves as the click listener for the fixed controls and as the item listener for a popup built
 * from menuItems; onClick dispatches by comparing the clicked view's identity with each field.
 */
public class BookSearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, APActionBar.OnActionBarListener {

    protected ImageView backView;
    protected TextView searchTypeView;
    protected PopupWindow popupWindow;
    /**
     * Entries shown in popupWindow; onItemClick indexes into this list, so it must be set before
     * any popup row can be chosen.
     */
    protected List<APMenuItem> menuItems;

    private EditText searchEdit;
    private FrameLayout clearHistoryView;
    private ListLayout historyLayout;
    private TextView searchButton;

    private VoiceInputHelper voiceHelper;
    private ImageView voiceButton;

    private TextView switchButton;
    private FlowLayout popularLayout;
    /**
     * Next page of popular keywords to request; it starts at 1 in onCreate and advances only after
     * a page returns at least one entry.
     */
    private int popularPageNum;
    int popularCount;

    private ListView suggestList;

    private RelativeLayout nativeAdLayout;
    private ImageView nativeAdImage;
    /**
     * Created on the first loadNativeAd call and reused for every later refresh.
     */
    NativeAD nativeAd;

    /**
     * Timer and task are both null while paused; startRefreshTimer creates them and
     * stopRefreshTimer cancels and clears them.
     */
    private Timer refreshTimer = null;
    private TimerTask refreshTask;
    /**
     * Receives the timer ticks; the field is initialised while the activity is constructed on the
     * main thread, so its messages are handled on the main looper, where views may be touched.
     */
    ActivityHandler handler = new ActivityHandler(this);

    /**
     * Receives voice recognition results from the dialog opened by startVoiceInput.
     */
    private RecognizerDialogListener recognizerListener = new RecognizerDialogListener() {

        @Override
        public void onResult(RecognizerResult reslut, boolean islast) {
            // Each result is parsed to plain text and replaces the box's content; setting the text
            // fires the TextWatcher, so a spoken query also requests suggestions.
            String temp = JsonParser.parseIatResult(reslut.getResultString());
            temp = temp.trim();
            LogUtil.i("printResult", temp);
            // A result that is only a full-width or ASCII period is dropped, so stray punctuation
            // does not overwrite the text.
            if(!"。".equals(temp) && !".".equals(temp))
                searchEdit.setText(temp);
        }

        // Recognition errors are ignored and the text box keeps whatever it held.
        @Override
        public void onError(SpeechError arg0) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(ResourceUtil.getLayoutId(context, "activity_book_search"));

        Intent intent = this.getIntent();

        // Keyword passed by the opening screen under key_search, used to prefill the box.
        String keyword = intent != null ? intent.getStringExtra("key_search") : "";
        // Stored mode 1011 or 1012 picks the label shown in searchTypeView; any other value leaves
        // the label blank.
        int searchType = PreferenceStore.getSearchType(context);
        String type = "";
        if(searchType == 1011) {
            type = "精确";
        } else if(searchType == 1012) {
            type = "模糊";
        }
        backView = (ImageView) findViewById(ResourceUtil.getId(context, "action_up"));
        searchTypeView = (TextView) findViewById(ResourceUtil.getId(context, "action_search_type"));

        searchEdit = (EditText) findViewById(ResourceUtil.getId(context, "edit_search"));
        clearHistoryView = (FrameLayout) findViewById(ResourceUtil.getId(context, "text_view_clear_history"));

        historyLayout = (ListLayout) findViewById(ResourceUtil.getId(context, "list_layout"));
        searchButton = (TextView) findViewById(ResourceUtil.getId(context, "search_click"));

        voiceButton = (ImageView) findViewById(ResourceUtil.getId(context, "voice_click"));

        suggestList = (ListView) findViewById(ResourceUtil.getId(context, "search_list"));
        // Starts with an empty adapter so the list is valid before any suggestions arrive.
        suggestList.setAdapter(new SearchHintAdapter(context,new ArrayList<String>()));

        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {

                String text = (String) suggestList.getAdapter().getItem(pos);

                startSearch(text);
            }
        });

        searchButton.setOnClickListener(this);

        voiceButton.setOnClickListener(this);
        backView.setOnClickListener(this);
        searchTypeView.setText(type);
        searchTypeView.setOnClickListener(this);
        // The prefill happens before the TextWatcher is attached, so the initial keyword does not
        // request suggestions.
        searchEdit.setText(keyword);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;

                // Only the keyboard's search action is consumed; returning false for other actions
                // lets default handling run.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {

                    String temp = searchEdit.getText().toString().trim();

                    startSearch(temp);

                    ret = true;
                }

                return ret;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String temp = s.toString();

                // Non-empty text clears old suggestions at once and asks for new ones; empty text
                // hides the list but leaves its rows in place.
                if(!TextUtils.isEmpty(temp)) {

                    suggestList.setVisibility(View.VISIBLE);
                    suggestList.setAdapter(new SearchHintAdapter(context,new ArrayList<String>()));

                    loadSuggestions(temp);

                }else{

                    suggestList.setVisibility(View.INVISIBLE);
                }

            }
        });

        clearHistoryView.setOnClickListener(this);

        // Shows stored history, newest first, in the order saveSearchHistory leaves it.
        historyLayout.setAdapter(new SearchHistoryAdapter(this, loadSearchHistory()));

        historyLayout.setOnItemClickListener(new ListLayout.OnItemClickListener() {

            @Override
            public void onItemClick(ListLayout parent, int pos, View view) {

                String temp = (String) parent.getAdapter().getItem(pos);
                startSearch(temp);

            }
        });

        voiceHelper = new VoiceInputHelper(context);
        switchButton = (TextView) findViewById(ResourceUtil.getId(this, "switch_click"));
        switchButton.setOnClickListener(this);
        popularLayout = (FlowLayout) findViewById(ResourceUtil.getId(this, "flowlayout"));

        popularPageNum = 1;

        // Ad views must be looked up before loadNativeAd, because its listener shows the ad in
        // nativeAdLayout and nativeAdImage.
        initNativeAdViews();

        loadPopularKeywords();

        loadNativeAd();
    }

    /**
     * Empty text only shows a toast; otherwise the query is reported in the background, saved to
     * history, the keyboard is hidden and the result screen opens.
     */
    private void startSearch(String text) {

        if(TextUtils.isEmpty(text)){
            APUtil.toast(context, "请输入搜索内容", Toast.LENGTH_SHORT);
        }else {
            final String keyword = text;

            // Fire-and-forget report of the query; the response is never read and does not delay
            // the navigation below.
            new AsyncTask<Void, Integer, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    Map<String, String> param = new HashMap<String, String>();

                    // Signed-out users are reported as user "-1", signed-in users with their
                    // stored id.
                    if (!PreferenceStore.isLoggedIn(BookSearchActivity.this)) {
                        param.put("user", "-1");
                    } else {
                        param.put("user", PreferenceStore.getUid2(BookSearchActivity.this));
                    }
                    param.put("kw", keyword);

                    param.put("mt", "android");

                    HttpHunter.postMap(BookSearchActivity.this, "https://api.reader.example/search/submit", param);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                }
            }.execute();

            saveSearchHistory(keyword);
            APUtil.hideSoftInputFromWindow(context, searchEdit);

            Intent it = new Intent(context, BookSearchResultActivity.class);
            it.putExtra("key_search", keyword);
            it.putExtra("search_type", "0");

            // Mode 1012 adds is_fuzzy=true; mode 1011 sends no flag.
            if(PreferenceStore.getSearchType(context) == 1012) {
                it.putExtra("is_fuzzy", true);
            }

            startActivity(it);
            // Finishing here takes this screen off the back stack, so Back from the results does
            // not return to it.
            finish();
        }
    }

    /**
     * Keeps at most five distinct queries, most recent first. Example: with [a,b,c,d,e] stored,
     * searching c removes it and reinserts it at the front, giving [c,a,b,d,e]; searching f gives
     * [f,a,b,c,d,e], and the trim drops e.
     */
    private void saveSearchHistory(String keyword) {

        if(!TextUtils.isEmpty(keyword)) {

            //先获取原来的
            SearchHistoryList searchList = PreferenceStore.getObject(this, "search_history", SearchHistoryList.class);

            // A missing stored object and a missing list inside it both start a fresh empty
            // history.
            if(searchList == null) {
                searchList = new SearchHistoryList();
            }

            if(searchList.getList() == null) {
                searchList.setList(new ArrayList<String>());
            }

            List<String> historyList = searchList.getList();

            // Removing an existing copy before inserting keeps entries unique; break is enough
            // because the list never holds two copies.
            for (int i = 0; i < historyList.size(); i++) {

                String history = historyList.get(i);

                if(keyword.equals(history)) {
                    historyList.remove(i);
                    break;
                }
            }

            historyList.add(0, keyword);

            while(historyList.size() > 5) {

                historyList.remove(historyList.size() - 1);
            }

            PreferenceStore.putObject(this, "search_history", searchList);
        }

    }

    /**
     * Never returns null: a missing object or missing list yields an empty list, so the adapter
     * always has something to show.
     */
    private List<String> loadSearchHistory() {
        SearchHistoryList searchList = PreferenceStore.getObject(this, "search_history", SearchHistoryList.class);

        List<String> historyList = searchList != null ? searchList.getList() : null;

        return historyList == null ? new ArrayList<String>() : historyList;
    }

    private void clearSearchHistory() {

        // Storing null clears the saved history; loadSearchHistory then reads it back as empty.
        PreferenceStore.putObject(this, "search_history", null);
    }

    @Override
    public void onClick(View v) {
        if(searchButton == v) {

            startSearch(searchEdit.getText().toString().trim());

        } else if(backView == v) {
            finish();
        } else if(searchTypeView == v) {
            showSearchTypeDialog();
        } else if(clearHistoryView == v) {
            clearSearchHistory();

            // Re-reads storage so the cleared history disappears from the screen right away.
            historyLayout.setAdapter(new SearchHistoryAdapter(this, loadSearchHistory()));
        }else  if(voiceButton == v){

            startVoiceInput();

        }else if(nativeAdLayout == v){

            // The tag holds the ad item set by showNativeAd; it stays null until an ad has been
            // shown, and until then the click does nothing.
            if(v.getTag() != null){
                NativeADDataRef adItem = (NativeADDataRef) v.getTag();
                if(adItem != null){
                    adItem.onClicked(v);
                }
            }

        }else if(switchButton == v ){

            // The progress dialog is dismissed in loadPopularKeywords' onPostExecute when the
            // reply arrives.
            showProgressDialog(getString(ResourceUtil.getStringId(context, "prompt_info")));

            loadPopularKeywords();
        }
    }
    /**
     * The action bar's up control closes the screen, the same as backView.
     */
    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int actionId, View actionView) {

    }

    /**
     * Runs when a row of popupWindow is chosen; positions past menuItems are not forwarded but
     * still close the popup.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View arg1, int pos, long arg3) {
        if(pos < menuItems.size()) {
            onAction(null, menuItems.get(pos).id, arg1);
        }
        popupWindow.dismiss();
        // Cleared after dismissal so the popup is built again the next time it is needed.
        popupWindow = null;
    }

    /**
     * Choosing an action stores 1011 or 1012 as the search mode and updates the label; startSearch
     * reads the stored mode later to decide the is_fuzzy flag.
     */
    private void showSearchTypeDialog() {
        final APActionDialog.Builder builder = new APActionDialog.Builder(context);
        builder.setTitle("搜索设置");
        builder.setOnActionDialogListener(new APActionDialog.OnActionDialogListener() {

            @Override
            public void onDialogAction(APActionDialog dialog, int actionId) {
                if(1011 == actionId) {

                    searchTypeView.setText("精确");
                    PreferenceStore.setSearchType(context, actionId);
                } else if(1012 == actionId) {
                    searchTypeView.setText("模糊");
                    PreferenceStore.setSearchType(context, actionId);
                }
            }
        });
        builder.addAction(1011, "精确");
        builder.addAction(1012, "模糊");
        APActionDialog dialog = builder.build();
        dialog.show(); // 显示
    }

    private void startVoiceInput() {

        voiceHelper.showDialog(recognizerListener);

    }

    @Override
    public void onDestroy() {

        // Releasing the voice helper is wrapped so a failure there cannot stop super.onDestroy
        // from running.
        try{
            voiceHelper.release();
        }catch(Exception e){

        }

        super.onDestroy();
    }

    /**
     * Replaces the popular area with one tag per entry; removeAllViews runs first, so a new page
     * replaces the old one instead of adding to it. Each tag is 30dp high with 10dp side margins,
     * 20dp side padding and the given width.
     */
    public void showPopularTags(List<SearchPopular> data,int width){
        int height = APUtil.dp2px(context, 30);

        popularLayout.removeAllViews();
        popularCount = data.size();
        ViewGroup.MarginLayoutParams lpTest = new ViewGroup.MarginLayoutParams(width, height);
        lpTest.setMargins(APUtil.dp2px(context, 10), 0, APUtil.dp2px(context, 10), 0);

        for(int i=0;i<popularCount;i++){

            SearchPopular item = data.get(i);
            TextView fan = new TextView(context);


            fan.setPadding(APUtil.dp2px(context,20), 0, APUtil.dp2px(context, 20), 0);
            fan.setTextColor(Color.parseColor("#444444"));
            fan.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            int index = (int) (Math.random()*popularCount);
            fan.setText(item.getKeyword());
            fan.setGravity(Gravity.CENTER_VERTICAL);
            fan.setLines(1);
            fan.setBackgroundResource(ResourceUtil.getDrawableId(context,"search_tag_bg"));
            // The keyword is kept as the view tag so the shared tagClickListener can read it back
            // on click.
            fan.setTag(item.getKeyword());
            fan.setOnClickListener(tagClickListener);
            popularLayout.addView(fan,lpTest);
        }
    }

    /**
     * Shared by every popular tag; the clicked view's tag holds the keyword to search for.
     */
    View.OnClickListener tagClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String keyword = (String) v.getTag();
            startSearch(keyword);
        }
    };

    /**
     * Requests the current page of popular keywords. The reply must have ret "1" and a data object
     * whose list parses into SearchPopular entries. Only a non-empty list advances popularPageNum
     * and redraws the tags, so an empty page leaves both unchanged.
     */
    public void loadPopularKeywords() {

        new AsyncTask<Void, Integer, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> map = new HashMap<String, String>();
                map.put("pageNum", "" + popularPageNum);

                return HttpHunter.postMap(BookSearchActivity.this, "https://api.reader.example/search/popular", map);
            }

            @Override
            protected void onPostExecute(String result) {

                if (!isFinishing()) {
                    // Dismissed on every reply while the screen is alive, which closes the dialog
                    // shown by the switch button.
                    dismissProgressDialog();
                    if(!TextUtils.isEmpty(result)){

                        try{

                            JSONObject rootJson = new JSONObject(result);
                            if(rootJson.has("ret") && "1".equals(rootJson.getString("ret"))){

                                if(rootJson.has("data") && !TextUtils.isEmpty(rootJson.getString("data"))){
                                    JSONObject dataJson = new JSONObject(rootJson.getString("data"));

                                    List<SearchPopular> data = new ArrayList<SearchPopular>();
                                    if(dataJson.has("list") && !TextUtils.isEmpty(dataJson.getString("list"))){
                                        Gson gson = new Gson();

                                        data = gson.fromJson(dataJson.getString("list"), new TypeToken<ArrayList<SearchPopular>>(){}.getType());

                                        if(data.size() > 0){
                                            popularPageNum++;
                                            // WRAP_CONTENT lets each tag size itself to its
                                            // keyword.
                                            showPopularTags(data,WindowManager.LayoutParams.WRAP_CONTENT);

                                        }
                                    }
                                }
                            }


                        }catch(Exception e){
                            // Malformed replies are logged and otherwise ignored, leaving the
                            // current tags in place.
                            e.printStackTrace();
                        }
                    }

                }
            }

        }.execute();

    }

    public void initNativeAdViews(){
        nativeAdLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context,"native_ad_layout"));
        nativeAdImage = (ImageView) findViewById(ResourceUtil.getId(context,"native_ad_image"));

        nativeAdLayout.setOnClickListener(this);
    }

    /**
     * The item becomes the layout's tag for onClick, and exposure is reported at once. The layout
     * becomes visible only after its image loads, and is hidden if loading fails or there is no
     * image URL.
     */
    public void showNativeAd(final NativeADDataRef item,final RelativeLayout layout,final ImageView imageView){

        layout.setTag(item);
        item.onExposured(layout);
        if(!TextUtils.isEmpty(item.getImgUrl())){
            // skipMemoryCache stops Picasso from serving the image from its memory cache on each
            // refresh.
            Picasso.with(context)
                    .load(item.getImgUrl())
                    .skipMemoryCache()
                    .noFade()
                    .noPlaceholder()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {

                            LogUtil.e("eeee", "ImageUrl  onSuccess");
                            if (!isFinishing()) {
                                layout.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onError() {

                            LogUtil.e("eeee", "ImageUrl  onError");
                            if (!isFinishing()) {
                                layout.setVisibility(View.GONE);
                            }
                        }
                    });
        }else{
            LogUtil.e("eeee", "NativeResponse size: 0");
            if(!isFinishing()){
                layout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Fetches completion keywords for the typed text. A reply with ok true and a keywords array
     * replaces the adapter; anything else leaves the empty list that afterTextChanged installed.
     */
    public void loadSuggestions(final String text){

        new AsyncTask<Void, Integer, String>() {

            @Override
            protected String doInBackground(Void... params) {

                // The text is URL-encoded before going into the query string, so spaces and
                // non-ASCII characters are sent intact.
                return HttpHunter.get(String.format("http://api.zhuishushenqi.com/book/auto-complete?query=%s", URLEncoder.encode(text)));
            }

            @Override
            protected void onPostExecute(String result) {

                if(!isFinishing()){


                    if(!TextUtils.isEmpty(result)){
                        try{
                            JSONObject json = new JSONObject(result);

                            if(json.has("ok") && json.getBoolean("ok")){

                                if(json.has("keywords") && !TextUtils.isEmpty(json.getString("keywords"))){

                                    Gson gson = new Gson();

                                    List<String> data = gson.fromJson(json.getString("keywords"), new TypeToken<ArrayList<String>>(){}.getType());

                                    suggestList.setAdapter(new SearchHintAdapter(context, data));
                                }
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                }
            }

        }.execute();
    }

    /**
     * The refresh timer runs only while the screen is in the foreground; this hook starts it
     * again.
     */
    @Override
    public void onResume(boolean firstly) {
        startRefreshTimer();
    }

    @Override
    public void onPause() {

        // Stopping before super.onPause ends the ad refresh while the screen is not visible.
        stopRefreshTimer();

        super.onPause();
    }


    /**
     *  开启刷新计时器
     */
    private void startRefreshTimer(){

        // Reuses an existing timer and task if present; after stopRefreshTimer both are null and
        // new ones are created, because a cancelled Timer or TimerTask cannot be scheduled again.
        if (refreshTimer == null) {
            refreshTimer = new Timer();
        }

        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // Each tick only posts a message; the ad reload runs in ActivityHandler on the
                    // main thread, not on the timer's background thread.
                    Message msg = new Message();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            };
        }
        if(refreshTimer != null && refreshTask != null){
            // First tick after six seconds, then one every six seconds.
            refreshTimer.schedule(refreshTask, 6000, 6000);
        }
    }

    /**
     * Cancels and clears both, so the next startRefreshTimer builds fresh objects.
     */
    private void stopRefreshTimer(){
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if(refreshTask != null){
            refreshTask.cancel();
            refreshTask = null;
        }
    }


    /**
     * Called from onCreate and from each timer tick; requests one ad and shows the first item
     * returned.
     */
    public void loadNativeAd(){


        if(nativeAd == null){

            nativeAd = new NativeAD(this, "YOUR_AD_APP_ID", "YOUR_AD_POSITION_ID", new NativeAD.NativeAdListener() {

                @Override
                public void onADLoaded(List<NativeADDataRef> list) {

                    // Null or empty lists are ignored, leaving any previous ad in place.
                    if(list != null && list.size() > 0){
                        showNativeAd(list.get(0),nativeAdLayout,nativeAdImage);
                    }
                }

                @Override
                public void onNoAD(AdError error) {

                    LogUtil.e("showad", "TencentNative onNoAD:" + error.getErrorMsg());
                }

                @Override
                public void onADError(NativeADDataRef adItem, AdError error) {
                    LogUtil.e("showad", "TencentNative onADError:" + error.getErrorMsg());
                }
                @Override
                public void onADStatusChanged(NativeADDataRef arg0) {
                    LogUtil.e("showad", "TencentNative onADStatusChanged:");
                }
            });
        }

        nativeAd.setDownAPPConfirmPolicy(DownAPPConfirmPolicy.Default);

        nativeAd.loadAD(1);
    }

    /**
     * Static, with a weak reference, so pending messages do not keep a destroyed activity alive;
     * ticks that arrive after the activity is gone or finishing are dropped.
     */
    private static class ActivityHandler extends Handler{
        private final WeakReference<BookSearchActivity> activityRef;

        public ActivityHandler(BookSearchActivity activity) {
            super();
            this.activityRef = new WeakReference<BookSearchActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final BookSearchActivity activity = activityRef.get();

            if((activity != null) && !activity.isFinishing()){
                activity.loadNativeAd();
            }
        }
    }

}
