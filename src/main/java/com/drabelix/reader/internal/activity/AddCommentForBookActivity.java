/*
 * Lets a signed-in user write a text review of the book whose id arrives in the "book_id" extra,
 * and posts it through SimpleJsonTask. The reply arrives in onAsyncTaskFinish and is handed to
 * handleResponse. Success sets RESULT_OK and closes the screen, while back and the action-bar up
 * button always close it with RESULT_CANCELED. The submitting flag blocks a second request while
 * one is in flight.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.json.request.AddBookReviewRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

public class AddCommentForBookActivity extends BaseActivity implements OnClickListener, OnActionBarListener {
    private APActionBar actionBar;
    private EditText contentEditor;
    private Button submitButton;

    /**
     * Set to true when a request starts and cleared only in handleResponse, so repeated taps send
     * a single request.
     */
    private boolean submitting;

    private String bookId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context, "activity_add_comment_for_book"));
        // The id is passed to the request as read, including null if the extra is absent.
        bookId = getIntent().getStringExtra("book_id");
        initActionBar();

        contentEditor = (EditText)findViewById(ResourceUtil.getId(context, "editor_content"));
        submitButton = (Button)findViewById(ResourceUtil.getId(context, "btn_submit"));
        submitButton.setOnClickListener(this);
    }

    private void initActionBar() {
        actionBar = (APActionBar)findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("发表评论");
        actionBar.setOnActionBarListener(this);
    }

    private void submitComment() {
        if (submitting) {
            return;
        }
        // A user who is not signed in is sent to SignActivity, and the typed text stays in the
        // editor for a later tap.
        if (!PreferenceStore.isLoggedIn(this)) {
            startActivity(new Intent(this, SignActivity.class));
        } else {
            String content = contentEditor.getText().toString();
            // TextUtils.isEmpty checks only length, so text made only of spaces is still
            // submitted.
            if (TextUtils.isEmpty(content)) {
                APUtil.toast(this, "请输入评论内容", Toast.LENGTH_SHORT);
            } else {
                AddBookReviewRequest request = new AddBookReviewRequest(this);
                request.setBookid(bookId);
                request.setUid(PreferenceStore.getUid2(this));
                request.setText(content);
                // Passing this activity as listener makes the task's result arrive in
                // onAsyncTaskFinish.
                SimpleJsonTask.from(this ,null, this).configAndExecute(request, JsonResponse.class);
                submitting = true;
                showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
            }
        }
    }

    private void handleResponse(JsonResponse response) {
        dismissProgressDialog();
        // The flag is cleared before the reply is checked, so a failed or rejected attempt can be
        // retried.
        submitting = false;
        if (null != response) {
            // In this reply a "ret" of "0" means success; any other value shows the server's msg,
            // or "未知错误" when msg is empty.
            if ("0".equals(response.getRet())) {
                setResult(RESULT_OK);
                APUtil.toast(this, "发表评论成功", Toast.LENGTH_SHORT);
                finish();
            } else {
                String msg = response.getMsg();
                msg = TextUtils.isEmpty(msg) ? "未知错误" : msg;
                APUtil.toast(this, msg, Toast.LENGTH_SHORT);
            }
        } else {
            APUtil.toast(this, "网络错误", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onAsyncTaskFinish(String tag, Object result) {
        // The tag is ignored and any result is cast to JsonResponse. Results that arrive while the
        // activity is finishing are dropped.
        if (!isFinishing()) {
            handleResponse((JsonResponse)result);
        }
    }

    /**
     * Always returns true, so the back-key check in onKeyDown never falls through to super.
     */
    private boolean finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (submitButton == v) {
            submitComment();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes with RESULT_CANCELED, even while a submit is in progress.
        if (keyCode == KeyEvent.KEYCODE_BACK && finishWithCancel()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finishWithCancel();
    }

    @Override
    public void onAction(APActionBar actionBar, int action, View item) {
    }
}
