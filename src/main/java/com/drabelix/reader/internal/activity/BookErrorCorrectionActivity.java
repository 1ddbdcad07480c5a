/*
 * Lets the user report a problem with a book: it loads a list of error types from the server into
 * a grid, and the user picks one and types a description. The book identity comes from the
 * launching intent. Both network calls run in AsyncTasks and their JSON replies are handled on the
 * UI thread. The submit button's background switches between red and gray as the text and the type
 * selection change. A submission is sent only when a type is selected, the text is non-empty and
 * no earlier submission is pending. A successful reply closes the screen; any other outcome
 * re-enables the button and shows a toast.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.adapter.BookErrorTypeAdapter;
import com.drabelix.reader.internal.entity.BookErrorType;
import com.drabelix.reader.internal.util.Md5Util;
import com.drabelix.reader.internal.widget.NoScrollGridview;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is its own listener for the submit button, the grid items and the action bar, so
 * the callbacks below tell their sources apart by comparing views.
 */
public class BookErrorCorrectionActivity extends BaseActivity implements OnClickListener,
        OnItemClickListener, OnActionBarListener {

    private APActionBar actionBar;
    private EditText editorView;
    private NoScrollGridview typeGrid;
    private TextView remainingText;
    private Button submitButton;
    private BookErrorTypeAdapter typeAdapter;

    /**
     * Upper bound used only to compute the remaining-character count. For example, 120 typed
     * characters leave 500 - 120 = 380.
     */
    private int maxWords = 500;

    private String bookName;
    private String author;
    private String sourceSite;

    /**
     * Set true in onPreExecute and cleared in handleSubmitResult. While it is true, submitError
     * returns at once, so a second tap cannot start a parallel post.
     */
    private boolean submitting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_book_error_correction_layout"));
        Intent intent = getIntent();
        // A missing extra leaves the field null. All three values are sent with each submission,
        // and bookName plus author are concatenated and hashed into sidCode.
        author = intent.getStringExtra("author");
        bookName = intent.getStringExtra("bookname");
        sourceSite = intent.getStringExtra("sourcesite");
        // initViews must run before loadErrorTypes, because applyErrorTypes writes into the
        // typeAdapter created there.
        initViews();
        loadErrorTypes();
    }

    private void initViews() {
        initActionBar();
        editorView = (EditText) this.findViewById(ResourceUtil.getId(context,
                "editor_view"));
        submitButton = (Button) this.findViewById(ResourceUtil.getId(context,
                "btn_submit"));
        typeGrid = (NoScrollGridview) this.findViewById(ResourceUtil.getId(
                context, "type_view"));
        typeGrid.setItemClick(true);
        remainingText = (TextView) this.findViewById(ResourceUtil.getId(
                context, "remaining_words"));
        // The grid starts with an empty list and is filled only by applyErrorTypes once the error
        // types load.
        typeAdapter = new BookErrorTypeAdapter(context,
                new ArrayList<BookErrorType>());
        typeGrid.setAdapter(typeAdapter);
        typeGrid.setOnItemClickListener(this);

        editorView.addTextChangedListener(new TextWatcher() {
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
                // TextUtils.isEmpty treats zero length as empty, so deleting the last character
                // takes the else branch.
                if (!TextUtils.isEmpty(s)) {
                    // Counts characters, not words, and the result is not clamped. Typing 510
                    // characters gives -10.
                    int wordsLess = maxWords - s.length();
                    remainingText.setText("还可以输入" + wordsLess + "字");
                    // The button turns red only when text is present and a type is already chosen.
                    // Otherwise it keeps its current background.
                    if (typeAdapter.hasSelection()) {
                        submitButton.setBackgroundDrawable(getResources()
                                .getDrawable(
                                        ResourceUtil.getDrawableId(context,
                                                "submit_button_red_bg")));
                    }
                } else {
                    // Empty text resets the counter to the fixed 500 and forces the gray
                    // background, even when a type is selected.
                    remainingText.setText("还可以输入" + 500 + "字");
                    submitButton.setBackgroundDrawable(getResources()
                            .getDrawable(
                                    ResourceUtil.getDrawableId(context,
                                            "submit_button_gray_bg")));
                }
            }
        });
        submitButton.setOnClickListener(this);
    }

    private void initActionBar() {
        actionBar = (APActionBar) this.findViewById(ResourceUtil.getId(
                context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("纠错");
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onClick(View v) {
        if (submitButton == v) {
            submitError();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The colour is chosen from the text alone, before selectItem runs, so only the text
        // decides between red and gray here.
        String text = editorView.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            submitButton.setBackgroundDrawable(getResources().getDrawable(
                    ResourceUtil.getDrawableId(context, "submit_button_red_bg")));
        } else {
            submitButton.setBackgroundDrawable(getResources().getDrawable(
                    ResourceUtil.getDrawableId(context, "submit_button_gray_bg")));
        }
        // Stores the choice in the adapter, which submitError later reads back through
        // getSelectedType.
        typeAdapter.selectItem(position);
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int action, View view) {

    }

    private void submitError() {
        // Checks run in this order: a pending request first, then a selected type, then a
        // non-empty description. Each failed check stops with a toast and sends nothing.
        if (submitting) {
            return;
        }
        final BookErrorType type = typeAdapter.getSelectedType();
        if (type == null) {
            APUtil.toast(this, "请选择错误类型", Toast.LENGTH_SHORT);
        } else {
            final String content = editorView.getText().toString();
            if (TextUtils.isEmpty(content)) {
                APUtil.toast(this, "请输入问题描述", Toast.LENGTH_SHORT);
            } else {
                // execute() is called with no arguments. onPreExecute runs on the UI thread before
                // doInBackground, and onPostExecute runs on the UI thread with doInBackground's
                // return value.
                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                        return postSubmit(params);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        handleSubmitResult(result);
                    }

                    @Override
                    protected void onPreExecute() {
                        showProgressDialog(
                                getString(ResourceUtil.getStringId(context,
                                        "net_loading")), true);
                        submitting = true;
                        // The button stays unclickable until a failure path in handleSubmitResult
                        // turns it back on. On success the activity finishes instead.
                        submitButton.setClickable(false);
                    }

                    // Runs on the background thread. type and content are captured final from
                    // submitError, so later edits to the text field do not change what is sent.
                    protected String postSubmit(Void... params) {
                        String userId = PreferenceStore.getUid2(context);
                        // The identifier is the MD5 of bookName followed directly by author, with
                        // no separator. If either is null, Java string concatenation inserts the
                        // text "null".
                        String sidCode = Md5Util.md5(bookName + author);
                        HashMap<String, String> formMap = new HashMap<String, String>();
                        formMap.put("userId", userId);
                        formMap.put("sidCode", sidCode);
                        formMap.put("content", content);
                        formMap.put("bookErrorType", type.getCode());
                        formMap.put("author", author);
                        formMap.put("bookName", bookName);
                        formMap.put("sourceSite", sourceSite);
                        // The raw response body is returned. An empty or null body is treated as a
                        // network failure in handleSubmitResult.
                        return HttpHunter.postMap(context, "https://api.reader.example/book/submitError", formMap);
                    }

                    protected void handleSubmitResult(String result) {
                        // When the activity is already finishing, nothing below runs: the dialog
                        // is not dismissed and submitting stays true.
                        if (!isFinishing()) {
                            submitting = false;
                            dismissProgressDialog();
                            String netErrorMsg = getString(ResourceUtil
                                    .getStringId(context, "net_error"));
                            if (!TextUtils.isEmpty(result)) {
                                try {
                                    JSONObject json = new JSONObject(result);
                                    String errorMsg = "";
                                    if (json.has("msg")) {
                                        // A server msg, when present, overrides both the default
                                        // success text and the generic network error text below.
                                        errorMsg = json.getString("msg");
                                    }
                                    boolean isSuccess = false;
                                    if (json.has("ret")) {
                                        String resp = json.getString("ret");
                                        // Success requires the ret value to read as the string
                                        // "1". Android's JSONObject.getString coerces an integer 1
                                        // to "1", so either form passes; any other value or a
                                        // missing key counts as failure.
                                        if ("1".equals(resp)) {
                                            isSuccess = true;
                                        }
                                    }
                                    if (isSuccess) {
                                        if (TextUtils.isEmpty(errorMsg)) {
                                            errorMsg = "反馈成功";
                                        }
                                        APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                                        finish();
                                    } else {
                                        // Failure paths re-enable the button so the user can
                                        // retry. submitting is already false by this point.
                                        submitButton.setClickable(true);
                                        if (TextUtils.isEmpty(errorMsg)) {
                                            errorMsg = netErrorMsg;
                                        }
                                        APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    submitButton.setClickable(true);
                                    APUtil.toast(context, netErrorMsg, Toast.LENGTH_SHORT);
                                }
                            } else {
                                submitButton.setClickable(true);
                                APUtil.toast(context, netErrorMsg, Toast.LENGTH_SHORT);
                            }
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * The progress dialog is shown on the UI thread before the task starts, and applyErrorTypes
     * dismisses it.
     */
    private void loadErrorTypes() {
        showProgressDialog(
                getString(ResourceUtil.getStringId(context, "net_loading")),
                true);
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return fetchErrorTypes(params);
            }

            @Override
            protected void onPostExecute(String result) {
                applyErrorTypes(result);
            }

            protected String fetchErrorTypes(Void... params) {
                // Passing null as the form map sends the request without parameters.
                return HttpHunter.postMap(context, "https://api.reader.example/book/errorType", null);
            }

            protected void applyErrorTypes(String result) {
                if (!isFinishing()) {
                    dismissProgressDialog();
                    String netErrorMsg = getString(ResourceUtil.getStringId(
                            context, "net_error"));
                    // Expected reply shape: a ret of "1" plus a data field whose value is itself
                    // JSON holding an errorType array. data is read with getString and parsed
                    // again, so it works whether the server sends it as a nested object or as a
                    // JSON string.
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            String data = null;
                            boolean isSuccess = false;
                            if (json.has("ret")) {
                                String ret = json.getString("ret");
                                if ("1".equals(ret)) {
                                    isSuccess = true;
                                }
                            }
                            if (isSuccess) {
                                if (json.has("data")) {
                                    data = json.getString("data");
                                }
                                if (!TextUtils.isEmpty(data)) {
                                    List<BookErrorType> datas = new ArrayList<BookErrorType>();
                                    json = new JSONObject(data);
                                    if (json.has("errorType")) {
                                        String errorTypeStr = json.getString("errorType");
                                        if (!TextUtils.isEmpty(errorTypeStr)) {
                                            // The anonymous TypeToken subclass keeps the generic
                                            // ArrayList<BookErrorType> type at runtime, so Gson
                                            // can build typed elements instead of generic maps.
                                            Type type = new TypeToken<ArrayList<BookErrorType>>() {}.getType();
                                            Gson gson = new Gson();
                                            datas = gson.fromJson(errorTypeStr,
                                                    type);
                                            // On a successful reply with missing or empty data or
                                            // errorType, this line is skipped. The grid stays
                                            // empty and no toast is shown.
                                            typeAdapter.setErrorTypes(datas);
                                        }
                                    }
                                }
                            } else {
                                // A failed ret shows the server msg, falling back to the net_error
                                // string when msg is absent or empty.
                                String errorMsg = "";
                                if (json.has("msg")) {
                                    errorMsg = json.getString("msg");
                                }
                                if (TextUtils.isEmpty(errorMsg)) {
                                    errorMsg = netErrorMsg;
                                }
                                APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            APUtil.toast(context, netErrorMsg, Toast.LENGTH_SHORT);
                        }
                    } else {
                        APUtil.toast(context, netErrorMsg, Toast.LENGTH_SHORT);
                    }
                }
            }
        }.execute();
    }
}
