/*
 * Lets the user write a review and give a star rating for a book identified by intent extras, then
 * posts it to a review endpoint. The submit button turns red once both text and a positive rating
 * are present. submitComment still checks both itself before posting. The post runs in an
 * AsyncTask, and the submitting flag plus the unclickable button block a second submit until
 * handleResult re-enables them on failure. On success handleResult sets RESULT_OK and closes the
 * screen.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.util.Md5Util;

import java.util.HashMap;

import org.json.JSONObject;

public class BookCommentActivity extends BaseActivity implements View.OnClickListener, APActionBar.OnActionBarListener {
    private APActionBar actionBar;
    private EditText editor;
    /**
     * Set in onPreExecute and cleared in handleResult, so repeated taps during a request are
     * ignored.
     */
    private boolean submitting;
    private RatingBar ratingBar;
    /**
     * Read from the "type" extra; when true it turns the action bar blue and adds anchor to the
     * hashed book id.
     */
    private boolean typeFlag;
    private Button submitButton;
    private String author;
    private String bookName;
    private String anchor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_book_comment_layout"));
        Intent intent = getIntent();
        author = intent.getStringExtra("author");
        bookName = intent.getStringExtra("bookname");
        anchor = intent.getStringExtra("anchor");
        typeFlag = intent.getBooleanExtra("type", false);
        initViews();
    }

    private void initViews() {
        initActionBar();
        editor = (EditText) findViewById(ResourceUtil.getId(context, "editor_view"));
        if (typeFlag) {
            actionBar.setNewBackground(getResources().getColor(ResourceUtil.getColorId(context, "actionbar_blue")));
        }
        submitButton = (Button) findViewById(ResourceUtil.getId(context, "btn_submit"));
        ratingBar = (RatingBar) findViewById(ResourceUtil.getId(context, "book_score"));

        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-empty text with a zero rating leaves the background as it was; only empty
                // text forces it back to gray.
                if(!TextUtils.isEmpty(editable)) {
                    if(ratingBar.getRating() > 0) {
                        submitButton.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(BookCommentActivity.this, "submit_button_red_bg")));
                    }
                } else {
                    submitButton.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(BookCommentActivity.this, "submit_button_gray_bg")));
                }
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // Mirrors the text watcher: red needs a positive rating and non-empty text, and a
                // zero rating forces gray.
                if(v > 0) {
                    if(!TextUtils.isEmpty(editor.getText().toString())) {
                        submitButton.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(BookCommentActivity.this, "submit_button_red_bg")));
                    }
                } else {
                    submitButton.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(BookCommentActivity.this, "submit_button_gray_bg")));
                }
            }
        });
        submitButton.setOnClickListener(this);
    }

    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("\u53d1\u8868\u4e66\u8bc4");
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onClick(View view) {
        if (submitButton == view) {
            submitComment();
        }
    }
    
    @Override
    public void onActionUp(APActionBar actionBar) {
            finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int i, View view) {}

    private void submitComment() {
        // Returns while a request is in flight, and each check below shows its own toast before
        // returning.
        if (submitting) return;
        final String content = editor.getText().toString();
        if (TextUtils.isEmpty(content)) {
            APUtil.toast(this, "请输入评论内容", Toast.LENGTH_SHORT);
            return;
        }
        final float rating = ratingBar.getRating();
        if(rating <= 0) {
            APUtil.toast(this, "请打分", Toast.LENGTH_SHORT);
            return;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before doInBackground, so the dialog, the flag and the
                // disabled button are all in place before the request starts.
                showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")), true);
                submitting = true;
                submitButton.setClickable(false);
            }

            @Override
            protected String doInBackground(Void... params) {
                return postComment(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected String postComment(Void... params) {
                String uid = PreferenceStore.getUid2(context);
                // The id is an MD5 of the plain string concatenation. A missing extra enters it as
                // the text "null", because Java string concatenation renders null that way.
                String sid = typeFlag ? Md5Util.md5(bookName + author + anchor) : Md5Util.md5(bookName + author);
                // The star rating is doubled and truncated to an int, so 3.5 stars sends 7 and 4
                // stars sends 8.
                int score = (int) (rating * 2.0F);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("uid", uid);
                map.put("sidCode",sid);
                map.put("content", content);
                map.put("score", score+"");
                map.put("author",author);
                map.put("bookName",bookName);

                String result = HttpHunter.postMap(context, "https://api.bookreader.example/bookReview/review", map);
                return result;
            }

            protected void handleResult(String result) {
                // If the activity is finishing, the result is dropped and submitting is left set.
                if (isFinishing()) return;
                submitting = false;
                dismissProgressDialog();

                String errorInfo = getString(ResourceUtil.getStringId(context, "net_error"));

                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);

                        String msg = "";
                        if (json.has("msg")) {
                            msg = json.getString("msg");
                        }

                        // Success needs "ret" to equal the string "1". The server's msg is shown
                        // if present, otherwise a default message. A non-success reply shows msg
                        // or falls back to the network-error text.
                        if (json.has("ret") && "1".equals(json.getString("ret"))) {
                            if (TextUtils.isEmpty(msg)) {
                                msg = "成功发表书评";
                            }
                            APUtil.toast(context, msg, Toast.LENGTH_SHORT);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            submitButton.setClickable(true);
                            errorInfo = TextUtils.isEmpty(msg) ? errorInfo : msg;
                            APUtil.toast(context, errorInfo, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        // A reply that is not valid JSON re-enables the button but shows no toast.
                        e.printStackTrace();
                        submitButton.setClickable(true);
                    }
                } else {
                    // An empty or null reply re-enables the button and shows the generic
                    // network-error toast.
                    submitButton.setClickable(true);
                    APUtil.toast(context, errorInfo, Toast.LENGTH_SHORT);
                }
            }
        }.execute();
    }
}
