/*
 * Lets a logged-in user compose and post a new discussion thread with a title and a body. Two
 * TextWatchers switch the submit button's background between gray and blue as the fields change.
 * submitThread checks the input, sends an AddDiscussContentRequest through a SimpleJsonTask and
 * shows a progress dialog. The response reaches handleThreadResponse through onAsyncTaskFinish,
 * and on success the activity finishes with RESULT_OK. Books picked in SelectBookShelfActivity,
 * opened through the text button or the action bar, are appended to the body. The submitting flag
 * is shared by the send and response paths so that only one request is pending.
 */
package com.drabelix.reader.internal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.entity.ShelfBook;
import com.drabelix.reader.internal.json.request.AddDiscussContentRequest;
import com.drabelix.reader.internal.json.response.JsonResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.drabelix.reader.internal.util.EmojiUtil;

import java.util.ArrayList;

/**
 * 发表新帖
 */
public class AddThreadActivity extends BaseActivity implements View.OnClickListener, APActionBar.OnActionBarListener {

    private APActionBar actionBar;
    private EditText titleEditor; //标题
    private EditText contentEditor; //内容
    private Button submitButton; //提交
    /**
     * A text label that opens the bookshelf picker directly, using the same request code as the
     * action bar path.
     */
    private TextView bookshelfButton; //文本按钮 拷贝书架
    
    /**
     * True from dispatch until handleThreadResponse runs, so repeated taps send nothing.
     */
    private boolean submitting; //是否正在提交
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(ResourceUtil.getLayoutId(context, "activity_add_thread"));
        
        initActionBar();
        
        titleEditor = (EditText) findViewById(ResourceUtil.getId(context, "editor_title"));
        contentEditor = (EditText) findViewById(ResourceUtil.getId(context, "editor_content"));
        submitButton = (Button) findViewById(ResourceUtil.getId(context, "btn_submit"));
        bookshelfButton = (TextView) findViewById(ResourceUtil.getId(context, "cope_bookshelf"));
        
        submitButton.setOnClickListener(this);
        bookshelfButton.setOnClickListener(this);
        
       // Only the button's look changes here, never whether it is enabled: emptying the title
       // turns it gray, and a non-empty title turns it blue only when the body is also non-empty.
       // For example, typing "a" as the title while the body is empty leaves the current
       // background as it is; once the body gets text the other watcher makes it blue.
       titleEditor.addTextChangedListener(new TextWatcher() { 
            
            @Override 
            public void onTextChanged(CharSequence s, int start, int before, int count) { 
          
            } 
           
            @Override 
            public void beforeTextChanged(CharSequence s, int start, int count, 
                    int after) { 
                
            } 
           
            @Override 
            public void afterTextChanged(Editable s) { 
                if(TextUtils.isEmpty(s)){
                	submitButton.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(AddThreadActivity.this, "submit_button_gray_bg")));
                }else{
                	if(!TextUtils.isEmpty(contentEditor.getText().toString())){
                		submitButton.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(AddThreadActivity.this, "submit_button_blue_bg")));
                	}
                }
            } 
        }); 
       
       // Mirrors the title watcher with the roles swapped, so the button turns blue only when both
       // fields hold text, whichever was filled last.
       contentEditor.addTextChangedListener(new TextWatcher() { 
           
           @Override 
           public void onTextChanged(CharSequence s, int start, int before, int count) { 
         
           } 
          
           @Override 
           public void beforeTextChanged(CharSequence s, int start, int count, 
                   int after) { 
               
           } 
          
           @Override 
           public void afterTextChanged(Editable s) { 
               if(TextUtils.isEmpty(s)){
               		submitButton.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(AddThreadActivity.this, "submit_button_gray_bg")));
               }else{
               		if(!TextUtils.isEmpty(titleEditor.getText().toString())){
               			submitButton.setBackgroundDrawable(getResources().getDrawable(ResourceUtil.getDrawableId(AddThreadActivity.this, "submit_button_blue_bg")));
               		}
               }
           } 
       }); 
    }
    
    private void initActionBar() {
        actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHome("综合讨论区");
        actionBar.setOnActionBarListener(this);
    }
    
    /**
     * Each check returns early with a toast, in this order: a pending request, login (which opens
     * SignActivity), empty title, emoji in the title, empty body, emoji in the body. Nothing is
     * sent unless all of them pass.
     */
    private void submitThread() {
        if(submitting) {
            return;
        }
        
        if(! PreferenceStore.isLoggedIn(this)) {
            Intent intent = new Intent(this, SignActivity.class);
            startActivity(intent);
            return;
        }
        
        String title = titleEditor.getText().toString();
        if(TextUtils.isEmpty(title)) {
            APUtil.toast(this, "请输入标题", Toast.LENGTH_SHORT);
            return;
        }
        
        // Any title that EmojiUtil.containsEmoji flags is rejected before a request is built; the
        // body gets the same check below.
        if(EmojiUtil.containsEmoji(title)){
        	APUtil.toast(this, "标题中含有emoji表情，请重新编辑", Toast.LENGTH_SHORT);
            return;
        }
        
        String content = contentEditor.getText().toString();
        if(TextUtils.isEmpty(content)) {
            APUtil.toast(this, "请输入内容", Toast.LENGTH_SHORT);
            return;
        }
        
        if(EmojiUtil.containsEmoji(content)){
        	APUtil.toast(this, "内容中含有emoji表情，请重新编辑", Toast.LENGTH_SHORT);
            return;
        }
        
        AddDiscussContentRequest req = new AddDiscussContentRequest(this);
        req.setUid(PreferenceStore.getUid2(this));
        req.setTitle(title);
        req.setText(content);
        
        SimpleJsonTask task = SimpleJsonTask.from(this, null, this);
        task.configAndExecute(req, JsonResponse.class);
        
        // Marked as pending only after the task has been started; handleThreadResponse clears the
        // flag and the dialog.
        submitting = true;
        
        showProgressDialog(getString(ResourceUtil.getStringId(context, "net_loading")));
    }
    
    /**
     * The dialog and flag are reset first, so a null response (shown as a network error) or any
     * ret other than "0" leaves the form editable for another try. A server msg is shown when
     * present, "未知错误" otherwise.
     */
    private void handleThreadResponse(JsonResponse response) {
        dismissProgressDialog();
        submitting = false;
        if(response == null) {
            APUtil.toast(this, "网络错误", Toast.LENGTH_SHORT);
            return;
        }
        
        String ret = response.getRet();
        if("0".equals(ret)) {
            setResult(Activity.RESULT_OK);
            APUtil.toast(this, "发表新帖成功", Toast.LENGTH_SHORT);
            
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
     * Only the body is extended; the title is left alone. setText fires the body's TextWatcher, so
     * the button background is re-evaluated after books are added. Each book becomes "《title》"
     * plus "作者:author" when an author exists, then a newline, placed right after the existing
     * text.
     */
    public void appendBooks(ArrayList<ShelfBook> books) {
        if(books == null || books.size() < 1) {
            return;
        }
        String oldContent = contentEditor.getText().toString();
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
        contentEditor.setText(newContent);
    }
    
    /**
     * Always returns true, so the back key in onKeyDown is always consumed here and
     * super.onKeyDown is never reached for it.
     */
    private boolean cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
        return true;
    }
    
    @Override
    public void onClick(View v) {
        // Both listeners registered in onCreate are handled here; the bookshelf label uses request
        // code 10001, which onActivityResult matches.
        if(submitButton == v) {
            submitThread();
        }else if(bookshelfButton == v){
        	Intent intent = new Intent(this, SelectBookShelfActivity.class);
            startActivityForResult(intent, 10001);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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

    /**
     * A response that arrives while the activity is finishing is ignored rather than updating a
     * closing screen.
     */
    @Override
    public void onAsyncTaskFinish(String tag, Object params) {
        if(isFinishing()) {
            return;
        }
        handleThreadResponse((JsonResponse)params);
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK answer to request 10001 with a non-null "book_list" extra reaches
        // appendBooks.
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
