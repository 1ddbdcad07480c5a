/*
 * Shows the account-security screen: the stored account and a reset-password row. The reset row is
 * visible only when the stored username is exactly 11 characters long. Both rows open
 * ForgotPasswordActivity, but only the account row waits for a result. A returned phone number
 * fills the account text and reveals the reset row.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.APActionBar.OnActionBarListener;
import com.drabelix.reader.internal.json.entity.UserInfo;

public class AccountSecurityActivity extends BaseActivity implements OnClickListener ,OnActionBarListener{

    private APActionBar actionBar;
    private RelativeLayout accountClick;
    private RelativeLayout resetPasswordClick;

    private TextView accountText;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(context,"activity_account_security_layout"));
        initViews();
        UserInfo info = UserInfo.readFromLocal(context);
        // With no username the reset row is hidden and accountText keeps whatever its layout
        // shows.
        if(TextUtils.isEmpty(info.getUsername())){
            resetPasswordClick.setVisibility(View.GONE);
        }else{
            // Only a username of exactly 11 characters is displayed and unlocks the reset row. Any
            // other length hides the row and leaves accountText unchanged.
            if(info.getUsername().length() == 11){
                accountText.setText(info.getUsername());
                resetPasswordClick.setVisibility(View.VISIBLE);
            }else{
                resetPasswordClick.setVisibility(View.GONE);
            }
        }
    }
    private void initViews(){
        initActionBar();
        accountClick = (RelativeLayout) findViewById(ResourceUtil.getId(this, "account_number_click"));
        resetPasswordClick = (RelativeLayout) findViewById(ResourceUtil.getId(this, "reset_password_click"));
        accountText = (TextView) findViewById(ResourceUtil.getId(this, "account_number_text"));
        accountClick.setOnClickListener(this);
        resetPasswordClick.setOnClickListener(this);
    }
    /**
     * This empty override means nothing refreshes on resume, so the view changes only in onCreate
     * and onActivityResult.
     */
    @Override
    protected void onResume(boolean firstResume) {
    }
    private void initActionBar() {
        actionBar = (APActionBar)findViewById(ResourceUtil.getId(this, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("账户安全");
        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int action, View item) {
    }

    @Override
    public void onClick(View v) {
        // The rows are matched by reference to the views found in initViews.
        if(accountClick == v){
            Intent intent = new Intent(this, ForgotPasswordActivity.class);
            // A "type" of false and request code 10000 tell ForgotPasswordActivity to run in
            // account mode, and the result comes back in onActivityResult.
            intent.putExtra("type", false);
            this.startActivityForResult(intent, 10000);
        }else if(resetPasswordClick == v){
            // The reset flow is started with no extras and no request code, so its outcome never
            // reaches this screen.
            this.startActivity(new Intent(this ,ForgotPasswordActivity.class));
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Other request codes go to super. A 10000 result that is not RESULT_OK is dropped without
        // calling super.
        if(10000 == requestCode){
            if(RESULT_OK == resultCode){
                // The "phone" extra replaces the shown account, and the reset row becomes visible
                // if it was hidden.
                String phone = data.getStringExtra("phone");
                accountText.setText(phone);
                if(resetPasswordClick.getVisibility() == View.GONE){
                    resetPasswordClick.setVisibility(View.VISIBLE);
                }
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
