/*
 * Lets the user request a book by title and author, with an optional reward picked from four coin
 * tiles, and opens the list of existing requests on demand. onClick does all dispatch: it
 * validates the form, toggles the tiles and launches AskBookListActivity. The selected tile is
 * kept in the coin field. submitRequest posts the form on an AsyncTask and, on the UI thread,
 * shows the server result; on success it clears the fields and the tile selection so that a new
 * request starts from a blank form.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AskBookActivity extends BaseActivity implements View.OnClickListener ,APActionBar.OnActionBarListener{

	private APActionBar actionBar;
	
	private EditText bookNameEdit,authorEdit;
	private Button submitButton;
	private TextView coinOne,coinTwo,coinThree,coinFour;
	private LinearLayout listClickLayout;
	
	/**
	 * Null until a tile is tapped, "" after a tile is deselected, otherwise one of "5", "10", "15"
	 * or "20"; it is only sent when non-empty.
	 */
	private String coin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_ask_book_layout"));
		initActionBar();
		
		bookNameEdit = (EditText) findViewById(ResourceUtil.getId(this, "book_name_edit"));
		authorEdit = (EditText) findViewById(ResourceUtil.getId(this, "author_edit"));
		submitButton = (Button) findViewById(ResourceUtil.getId(this, "btn_submit"));
		coinOne = (TextView) findViewById(ResourceUtil.getId(this, "coin_one"));
		coinTwo = (TextView) findViewById(ResourceUtil.getId(this, "coin_two"));
		coinThree = (TextView) findViewById(ResourceUtil.getId(this, "coin_three"));
		coinFour = (TextView) findViewById(ResourceUtil.getId(this, "coin_four"));
		listClickLayout = (LinearLayout) findViewById(ResourceUtil.getId(this, "list_click"));
		
		// All four tiles start unselected, matching the null coin.
		coinOne.setSelected(false);
		coinTwo.setSelected(false);
		coinThree.setSelected(false);
		coinFour.setSelected(false);
		
		submitButton.setOnClickListener(this);
		coinOne.setOnClickListener(this);
		coinTwo.setOnClickListener(this);
		coinThree.setOnClickListener(this);
		coinFour.setOnClickListener(this);
		listClickLayout.setOnClickListener(this);
	}
	
	private void initActionBar() {
        actionBar = (APActionBar)findViewById(ResourceUtil.getId(this, "action_bar"));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("求蜀");
        actionBar.setOnActionBarListener(this);
    }
	
	@Override
	public void onActionUp(APActionBar bar) {
		finish();
	}
	
	@Override
	public void onAction(APActionBar bar, int action, View actionView) {
	}

	@Override
	public void onClick(View v) {
		// Both book name and author are required; a missing one shows a toast and nothing is sent,
		// whatever coin is set.
		if(submitButton == v){
			String bookName = bookNameEdit.getText().toString();
			String author = authorEdit.getText().toString();
			if(TextUtils.isEmpty(bookName)){
				Toast.makeText(this, "请输入书名！", Toast.LENGTH_SHORT).show();
				return;
			}
			if(TextUtils.isEmpty(author)){
				Toast.makeText(this, "请输入作者！", Toast.LENGTH_SHORT).show();
				return;
			}
			
			submitRequest(bookName, author);
			
		}else if(coinOne == v){
			if(coinOne.isSelected()){
				coinOne.setSelected(false);
				coin = "";
			}else{
				coin = "5";
				coinOne.setSelected(true);
				coinTwo.setSelected(false);
				coinThree.setSelected(false);
				coinFour.setSelected(false);
			}
		}else if(coinTwo == v){
			if(coinTwo.isSelected()){
				coinTwo.setSelected(false);
				coin = "";
			}else{
				coin = "10";
				coinOne.setSelected(false);
				coinTwo.setSelected(true);
				coinThree.setSelected(false);
				coinFour.setSelected(false);
			}
		}else if(coinThree == v){
			if(coinThree.isSelected()){
				coinThree.setSelected(false);
				coin = "";
			}else{
				coin = "15";
				coinOne.setSelected(false);
				coinTwo.setSelected(false);
				coinThree.setSelected(true);
				coinFour.setSelected(false);
			}
		}else if(coinFour == v){
			if(coinFour.isSelected()){
				coinFour.setSelected(false);
				coin = "";
			}else{
				coin = "20";
				coinOne.setSelected(false);
				coinTwo.setSelected(false);
				coinThree.setSelected(false);
				coinFour.setSelected(true);
			}
		}else if(listClickLayout == v){
			Intent intent = new Intent(context, AskBookListActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Shows a progress dialog, then posts the form on a background thread and handles the reply in
	 * onPostExecute; the final parameters let the anonymous task read the values the user entered.
	 */
	public void submitRequest(final String bookName, final String author){
		showProgressDialog(getString(ResourceUtil.getStringId(this, "net_loading")), true);
    	new AsyncTask<Void, Void, String>(){
    		@Override
    		protected String doInBackground(Void... params) {
    			return requestInBackground(params);
    		}
    		
    		@Override
    		protected void onPostExecute(String result) {
    			handleResponse(result);
    		}
    		
    		protected String requestInBackground(Void... params){
    			Map<String, String> map = new HashMap<String, String>();
    			// The user id is sent as "userId" even though this screen does not check login
    			// first; coin is added only when a tile is selected.
    			map.put("userId", PreferenceStore.getUid2(context));
    			map.put("bookName", bookName);
    			map.put("author", author);
    			if(!TextUtils.isEmpty(coin)){
    				map.put("coin", coin);
    			}
    			return HttpHunter.postMap(context, "https://api.reader.example/book/request", map);
    		}
			
			protected void handleResponse(String result){
				
				// When the activity is finishing, the handler returns before dismissing the dialog
				// or touching the form.
				if(isFinishing()){
					return;
				}
				dismissProgressDialog();
				
				String error = context.getString(ResourceUtil.getStringId(context, "net_error"));
				if(!TextUtils.isEmpty(result)){
					try {
						JSONObject json = new JSONObject(result);
						String msg = "";
						if(json.has("msg")){
							msg = json.getString("msg");
						}
						// Here success is ret "1"; the form and all tile selections are then reset
						// so the next request starts with no coin.
						if(json.has("ret") && "1".equals(json.getString("ret"))){
							
							APUtil.toast(context, "提交成功！", Toast.LENGTH_SHORT);
							bookNameEdit.setText("");
							authorEdit.setText("");
							coin = "";
							coinOne.setSelected(false);
							coinTwo.setSelected(false);
							coinThree.setSelected(false);
							coinFour.setSelected(false);
						}else{
							// Any other ret shows the server msg when present, otherwise
							// net_error.
							String errorMsg = error;
							if(!TextUtils.isEmpty(msg)){
								errorMsg = msg;
							}
							APUtil.toast(context, errorMsg, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						// A body that fails to parse only prints the stack trace; no toast is
						// shown.
						e.printStackTrace();
					}
				}else{
					// An empty or null body is reported as a network error.
					APUtil.toast(context, error, Toast.LENGTH_SHORT);
				}
			}
			
    	}.execute();
    }
}
