/*
 * Shows a feedback form where the user picks one of three feedback types, types a description and
 * a contact, and can attach one picture chosen through PicSelectActivity. The chosen type lives in
 * feedbackType, and the chosen picture's file path lives in the tag of pickedImage. The submit
 * task reads both of these when it builds its request, so the tag is what decides whether a
 * picture is sent. Submitting posts the form from a background task and closes the screen only
 * when the server reports success.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.util.SystemUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.widget.picselect.ImageUtil;
import com.drabelix.reader.internal.widget.picselect.ThumbnailLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener , APActionBar.OnActionBarListener{
	
	private Button submitButton ;
	private APActionBar actionBar ;
	private EditText feedbackEditor ; 
	private LinearLayout item01Layout ;
	private LinearLayout item02Layout ;
	private LinearLayout item03Layout ;
	private ImageView item01Image ;
	private ImageView item02Image ;
	private ImageView item03Image ; 
	private ImageView addImageButton ;
	private FrameLayout selectImageLayout ;
	private ImageView pickedImage ;
	private ImageView deleteImageButton ;
	private EditText contactEdit ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById lookup below, since every view is
		// resolved by name through ResourceUtil against this layout.
		setContentView(ResourceUtil.getLayoutId(context, "activity_feedback"));
		initActionBar() ;
		feedbackEditor = (EditText) findViewById(ResourceUtil.getId(this, "editor_view"));
		submitButton = (Button) findViewById(ResourceUtil.getId(this, "btn_submit"));
		item01Layout = (LinearLayout) findViewById(ResourceUtil.getId(this, "item_01_click"));
		item02Layout = (LinearLayout) findViewById(ResourceUtil.getId(this, "item_02_click"));
		item03Layout = (LinearLayout) findViewById(ResourceUtil.getId(this, "item_03_click"));
		item01Image = (ImageView) findViewById(ResourceUtil.getId(this, "item_01_image"));
		item02Image = (ImageView) findViewById(ResourceUtil.getId(this, "item_02_image"));
		item03Image = (ImageView) findViewById(ResourceUtil.getId(this, "item_03_image"));
		addImageButton = (ImageView) findViewById(ResourceUtil.getId(this, "add_image_click"));
		selectImageLayout = (FrameLayout) findViewById(ResourceUtil.getId(this, "select_img_layout"));
		pickedImage = (ImageView) findViewById(ResourceUtil.getId(this, "item_grida_image"));
		deleteImageButton = (ImageView) findViewById(ResourceUtil.getId(this, "btn_delete"));
		contactEdit = (EditText) findViewById(ResourceUtil.getId(this, "contact_information_edit"));
		submitButton.setOnClickListener(this);
		item01Layout.setOnClickListener(this);
		item02Layout.setOnClickListener(this);
		item03Layout.setOnClickListener(this);
		addImageButton.setOnClickListener(this);
		deleteImageButton.setOnClickListener(this);
		pickedImage.setOnClickListener(this);
	}
	
	/**
	 * Stays null until one of the three type rows is tapped, and submit refuses to send while it
	 * is empty; its value is posted as "type".
	 */
	private String feedbackType ;

	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(this, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("意见反馈");
		actionBar.setOnActionBarListener(this);
	}
	
	@Override
	public void onAction(APActionBar actionBar, int actionId, View actionView) {
		
	}
	
	@Override
	public void onActionUp(APActionBar actionBar) {
		// Leaving through the Up button reports RESULT_CANCELED to the caller before closing.
		setResult(RESULT_CANCELED);
		FeedbackActivity.this.finish();
	}
	
	@Override
	public void onClick(View v) {
		// Checks run in a fixed order: type, then description, then contact. The first empty one
		// shows a toast and returns, so no request is started and the dialog never appears.
		if(submitButton == v){
			if(TextUtils.isEmpty(feedbackType)){
				Toast.makeText(FeedbackActivity.this, "请选择您想要反馈的问题点！", Toast.LENGTH_SHORT).show();
				return ;
			}
			String feedbackInfo = feedbackEditor.getText().toString();
			if(TextUtils.isEmpty(feedbackInfo)){
				Toast.makeText(FeedbackActivity.this, "请输入反馈内容！", Toast.LENGTH_SHORT).show();
				return ;
			}
			String contactInfo = contactEdit.getText().toString();
			if(TextUtils.isEmpty(contactInfo)){
				Toast.makeText(FeedbackActivity.this, "请输入联系方式！", Toast.LENGTH_SHORT).show();
				return ;
			}
			submitFeedback(feedbackInfo , contactInfo);
		}else if(item01Layout == v){
			// Each type row stores its own fixed code and sets all three icons, so exactly one row
			// shows the selected icon. For example, tapping the second row after the first stores
			// "30002" and turns the first icon back to unselected.
			feedbackType = "30001";
			item02Image.setImageResource(ResourceUtil.getMipMapId(context, "feedback_item_unselected_icon"));
			item03Image.setImageResource(ResourceUtil.getMipMapId(context, "feedback_item_unselected_icon"));
			item01Image.setImageResource(ResourceUtil.getMipMapId(context, "feedback_item_selected_icon"));
		}else if(item02Layout == v){
			feedbackType = "30002";
			item01Image.setImageResource(ResourceUtil.getMipMapId(context, "feedback_item_unselected_icon"));
			item03Image.setImageResource(ResourceUtil.getMipMapId(context, "feedback_item_unselected_icon"));
			item02Image.setImageResource(ResourceUtil.getMipMapId(context, "feedback_item_selected_icon"));
		}else if(item03Layout == v){
			feedbackType = "30004";
			item01Image.setImageResource(ResourceUtil.getMipMapId(context, "feedback_item_unselected_icon"));
			item02Image.setImageResource(ResourceUtil.getMipMapId(context, "feedback_item_unselected_icon"));
			item03Image.setImageResource(ResourceUtil.getMipMapId(context, "feedback_item_selected_icon"));
		}else if(addImageButton == v){
			// add image ;
			Intent intent = new Intent(getApplicationContext(), PicSelectActivity.class);
			// Asks the picker for a single picture. The answer comes back through
			// onActivityResult, matched by REQUEST_CODE.
			intent.putExtra("single",true) ;
			startActivityForResult(intent, REQUEST_CODE) ;
		}else if(deleteImageButton == v){
			// delete image
			pickedImage.setTag(null);
			pickedImage.setImageDrawable(null);
			selectImageLayout.setVisibility(View.GONE);
			addImageButton.setVisibility(View.VISIBLE);
		}else if(pickedImage == v){
			// Tapping the thumbnail opens ImageCheckActivity with a file URI built from the stored
			// path; nothing happens when no path is stored.
			if(null != pickedImage.getTag()){
				String imagePath = (String) pickedImage.getTag();
				if(!TextUtils.isEmpty(imagePath)){
					File file = new File(imagePath);
					// Uri.fromFile percent-encodes the path, and Uri.decode turns the string back
					// into plain characters before it is passed on as "url".
					String imgUrl = Uri.decode(Uri.fromFile(file).toString());
					Intent intent = new Intent(context , ImageCheckActivity.class);
					intent.putExtra("url", imgUrl);
					context.startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Links the picker launched in onClick to the result handled in onActivityResult.
	 */
	private static final int REQUEST_CODE = 10000 ;
	 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks are ignored, so any picture already attached
        // stays as it is.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
       	 	String path = data.getStringExtra("path");
       	 	setPickedImage(path);
       }
    }
	
    /**
     * A non-empty path swaps the add button for the preview frame and loads a 100×100 thumbnail,
     * with img_default shown if loading fails. A null or empty path shows the add button again
     * instead.
     */
    public void setPickedImage(String path){
    	if(!TextUtils.isEmpty(path)){
    		addImageButton.setVisibility(View.GONE);
    		selectImageLayout.setVisibility(View.VISIBLE);
    		File file = new File(path);
            String imgUrl = Uri.decode(Uri.fromFile(file).toString());
            // The tag holds the raw path rather than the URI string, because the submit task
            // decodes the bitmap from a file path.
            pickedImage.setTag(path);
    		Picasso.with(context)
			.load(imgUrl)
			.error(ResourceUtil.getDrawableId(context, "img_default"))
			.resize(100 , 100)
			.into(pickedImage);
    	}else{
    		selectImageLayout.setVisibility(View.GONE);
    		addImageButton.setVisibility(View.VISIBLE);
    	}
    }
    
	public void submitFeedback(final String feedbackInfo , final String contactInfo) { 
		// The dialog is shown on the UI thread before the task starts and is dismissed in
		// onPostExecute.
		showProgressDialog(getString(ResourceUtil.getStringId(this, "net_loading")), true);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				Map<String, String> data = new HashMap<String, String>();
				// Guests are sent with userId "-1"; logged-in users are sent with the id stored in
				// PreferenceStore.
				if(!PreferenceStore.isLoggedIn(FeedbackActivity.this)){
					data.put("userId", "-1");
				}else{
					data.put("userId", PreferenceStore.getUid2(FeedbackActivity.this));
				}
				// The attached file is decoded at a reduced size, turned upright using its EXIF
				// data, and encoded as Base64. If decoding yields null, the "image" key is simply
				// left out.
				if(null != pickedImage.getTag()){
					String path = (String) pickedImage.getTag();
					Bitmap bitmap = ImageUtil.decodeSampledBitmap(path);
					bitmap = ThumbnailLoader.rotateByExif(path, bitmap);
					if(null != bitmap){
						data.put("image", ImageUtil.compressToBase64(context, bitmap));
					}
				}
				data.put("desc", feedbackInfo);
				data.put("mobileModel", SystemUtil.getSystemModel());
				data.put("mobileVersion", SystemUtil.getSystemVersion());
				data.put("type", feedbackType);
				if(!TextUtils.isEmpty(contactInfo)){
					data.put("contactWay", contactInfo);
				}
				// Returns the raw response body, which onPostExecute parses; an empty result is
				// treated as a failure there.
				return HttpHunter.postMap(FeedbackActivity.this, "https://api.reader.example/feedback/commit", data);
			}

			@Override
			protected void onPostExecute(String result) {
				// Returns early when the screen is closing, so no dialog or toast is touched on an
				// activity that is going away.
				if(FeedbackActivity.this == null || FeedbackActivity.this.isFinishing()){
					return ;
				}
				dismissProgressDialog();
				// The screen closes only when "ret" is "1". Empty responses, other values and
				// unparsable JSON say so and keep the screen with what was typed.
				if(!TextUtils.isEmpty(result)){
					try {
						JSONObject jo = new JSONObject(result);
						if(jo.has("ret") && "1".equals(jo.getString("ret"))){
							APUtil.toast(context, "提交成功！", Toast.LENGTH_SHORT);
							FeedbackActivity.this.finish();
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 				
				}
				APUtil.toast(context, "提交失败！", Toast.LENGTH_SHORT);
			}
		}.execute();
	}
}
