/*
 * Lets the user write a reply to one discussion thread, whose id arrives in the launching intent,
 * and post it as a JSON request. A tap on the submit button runs submitReply, which checks the
 * input, starts a SimpleJsonTask and shows a progress dialog. The parsed JsonResponse comes back
 * through onAsyncTaskFinish to handleReplyResponse, which closes the dialog and finishes with
 * RESULT_OK on success. An action bar item opens SelectBookShelfActivity, and the books it returns
 * are appended to the reply text. The submitting flag is shared by the submit and response paths
 * so that only one request is in flight.
 */
package com.drabelix.reader.internal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanlemex.model.APMenu;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.request.AddDiscussCommentRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;

import java.util.ArrayList;

/**
 * 为帖子回复页面
 */
public class AddReplyForThreadActivity extends BaseActivity implements View.OnClickListener, APActionBar.OnActionBarListener {

    /**
     * Read from the "thread_id" extra and sent as the discussion id; getStringExtra gives null
     * when the extra is missing.
     */
    private String threadId; //帖子id
    
    private APActionBar actionBar;
    private EditText editorContent; //回复内容
    private Button submitButton; //提交按钮
    
    /**
     * Set to true once a request has been dispatched and back to false in handleReplyResponse, so
     * repeated taps while waiting do nothing.
     */
    private boolean submitting; //是否正在提交
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(ResourceUtil.getLayoutId(context, "activity_add_reply_for_thread"));
        
        Intent intent = getIntent();
        threadId = intent.getStringExtra("thread_id");
        
        initActionBar();
        
        editorContent = (EditText) findViewById(ResourceUtil.getId(context, "editor_content"));
        
        submitButton = (Button) findViewById(ResourceUtil.getId(context, "btn_submit"));
        
        submitButton.setOnClickListener(this);
    }
    
    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("我要回复");
        actionBar.setOnActionBarListener(this);
        
        APMenu menu = new APMenu();
        // The item id 1014 is what onAction matches to open the bookshelf picker.
        menu.add(1014, -1, "拷贝书架").showAsText();
        actionBar.setMenu(menu);
    }
    
    /**
     * Checks run in order: a pending request, then login, then empty text; the first one that
     * fails returns without sending anything, and an unauthenticated user is sent to SignActivity
     * instead.
     */
    private void submitReply() {
        if(submitting) {
            return;
        }
        
        if(! PreferenceStore.isLoggedIn(this)) {
            Intent intent = new Intent(this, SignActivity.class);
            startActivity(intent);
            return;
        }
        
        String content = editorContent.getText().toString();
        if(TextUtils.isEmpty(content)) {
            APUtil.toast(this, "请输入回复内容", Toast.LENGTH_SHORT);
            return;
        }
                
        AddDiscussCommentRequest req = new AddDiscussCommentRequest(this);
        req.setUid(PreferenceStore.getUid2(this));
        req.setDisscussid(threadId);
        req.setText(content);
        
        SimpleJsonTask task = SimpleJsonTask.from(this, null, this);
        task.configAndExecute(req, JsonResponse.class);
        
        // The flag and the progress dialog are set after the task starts; handleReplyResponse
        // undoes both.
        submitting = true;
        
        showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
    }
    
    /**
     * The dialog and flag are reset before the response is inspected, so both a null response and
     * an error ret let the user submit again; only ret exactly "0" counts as success.
     */
    private void handleReplyResponse(JsonResponse response) {
        dismissProgressDialog();
        submitting = false;
        if(response == null) {
            APUtil.toast(this, "网络错误", Toast.LENGTH_SHORT);
            return;
        }
        
        String ret = response.getRet();
        if("0".equals(ret)) {
            setResult(Activity.RESULT_OK);
            APUtil.toast(this, "回复成功", Toast.LENGTH_SHORT);
            finish();
        }else {
            String msg = response.getMsg();
            if(TextUtils.isEmpty(msg)) {
                msg = "未知错误";
            }
            APUtil.toast(this, msg, Toast.LENGTH_SHORT);
        }
        
    }
    
    /**
     * Appends one line per book after the existing text, with no separator in front: "Hi" plus a
     * book titled A by B becomes "Hi《A》作者:B\n". An author is omitted when empty, and a null or
     * empty list changes nothing.
     */
    public void appendBooks(ArrayList<ShelfBook> books) {
        if(books == null || books.size() < 1) {
            return;
        }
        String oldContent = editorContent.getText().toString();
        StringBuilder builder = new StringBuilder();
        builder.append(oldContent);
        for (ShelfBook shelfBook : books) {
            builder.append("《");
            builder.append(shelfBook.getTitle());
            builder.append("》");
            if(! TextUtils.isEmpty(shelfBook.getAuthor())) {
                builder.append("作者:" + shelfBook.getAuthor());
            }
            builder.append("\n");
        }
        String newContent = builder.toString();
        editorContent.setText(newContent);
    }
    
    /**
     * Always returns true, so callers can treat it as "handled".
     */
    private boolean cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
        return true;
    }
    
    @Override
    public void onClick(View v) {
        if(submitButton == v) {
            submitReply();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Because cancel always returns true, the back key always finishes with RESULT_CANCELED
        // and never reaches super.onKeyDown.
        if(keyCode == KeyEvent.KEYCODE_BACK && cancel()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActionUp(APActionBar bar) {
        cancel();
    }

    @Override
    public void onAction(APActionBar bar, int action, View actionView) {
        if(action == 1014) {
            Intent intent = new Intent(this, SelectBookShelfActivity.class);
            startActivityForResult(intent, 10001);
        }
    }

    @Override
    public void onAsyncTaskFinish(String tag, Object params) {
        // A result that arrives after the activity started finishing is dropped, so no dialog,
        // toast or result is touched.
        if(isFinishing()) {
            return;
        }
        handleReplyResponse((JsonResponse)params);
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10001 is the request code used in onAction; the picker's books are read from the
        // "book_list" parcelable list extra, and a missing intent or list is ignored.
        if(10001 == requestCode && RESULT_OK == resultCode) {
            if(data == null) {
                return;
            }
            ArrayList<ShelfBook> books = data.getParcelableArrayListExtra("book_list");
            if(books == null) {
                return;
            }
            appendBooks(books);
        }
    }
}
