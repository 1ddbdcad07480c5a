/*
 * Lets the user attach one image, from the camera or from an in-app picker, preview it, and upload
 * it for the comment id passed in through the arguments. The chosen file path is kept as
 * imageView's tag. Submit, preview, delete and the upload request all read or clear that one tag.
 * The camera path is written to imagePath before capture because the capture result carries no
 * path. Request codes 10 and 11 tell the two sources apart in onActivityResult. A successful
 * upload finishes the host activity.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.view.ActionSheetDialog;
import com.drabelix.reader.internal.activity.ImageCheckActivity;
import com.drabelix.reader.internal.activity.PicSelectActivity;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.cache.AudioCacheDir;
import com.drabelix.reader.internal.widget.picselect.ImageUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PraiseTwoFragment extends BaseFragment implements View.OnClickListener {
	private ImageView addImageView, imageView, deleteView;
	private TextView addImageText;
	private Button submitButton;
	/**
	 * Set just before a camera launch and read back when request code 10 returns.
	 */
	String imagePath;
	private FrameLayout selectImageLayout;

	private String commentId;

	/**
	 * Stores the id under "id", where onCreateView reads it back, so this fragment must be created
	 * through this factory.
	 */
	public static PraiseTwoFragment newInstance(String commentId) {
		PraiseTwoFragment fragment = new PraiseTwoFragment();
		Bundle b = new Bundle();
		b.putString("id", commentId);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		commentId = getArguments().getString("id");
		View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_praise_two_layout"), container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		addImageView = (ImageView) view.findViewById(ResourceUtil.getId(getActivity(), "add_image_click"));
		addImageText = (TextView) view.findViewById(ResourceUtil.getId(getActivity(), "add_image_text"));
		imageView = (ImageView) view.findViewById(ResourceUtil.getId(getActivity(), "item_grida_image"));
		deleteView = (ImageView) view.findViewById(ResourceUtil.getId(getActivity(), "btn_delete"));
		submitButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "btn_submit"));
		selectImageLayout = (FrameLayout) view.findViewById(ResourceUtil.getId(getActivity(), "select_img_layout"));
		addImageView.setOnClickListener(this);
		deleteView.setOnClickListener(this);
		imageView.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (addImageView == view) {
			new ActionSheetDialog(getActivity()).builder().setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The capture target is a new file in the image cache directory, named from
					// the current millisecond time plus ".jpg".
					File file = new File(AudioCacheDir.getImageCacheDir(getActivity()), String.valueOf(System.currentTimeMillis()) + ".jpg");
					imagePath = file.getPath();
					// EXTRA_OUTPUT makes the camera write the image to this file, so the path is
					// known before the result arrives.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					startActivityForResult(intent, 10);
				}
			}).addSheetItem("从相册选取", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
				@Override
				public void onClick(int which) {
					Intent intent = new Intent(getActivity(), PicSelectActivity.class);
					intent.putExtra("single", true);
					// The picker returns the chosen file in the "path" extra, which is read for
					// request code 11.
					startActivityForResult(intent, 11);
				}
			}).show();
		} else if(submitButton == view) {
			// A null tag means no image is attached, so the upload is not started.
			if(imageView.getTag() == null) {
				Toast.makeText(getActivity(), "请选择要上传的图片！", Toast.LENGTH_SHORT).show();
			} else {
				uploadImage();
			}
		} else if (deleteView == view) {
			// Clears the tag and preview and restores the add controls, the same state showImage
			// shows for an empty path.
			imageView.setTag(null);
			imageView.setImageDrawable(null);
			selectImageLayout.setVisibility(View.GONE);
			addImageView.setVisibility(View.VISIBLE);
			addImageText.setVisibility(View.VISIBLE);
		} else if(imageView == view && imageView.getTag() != null) {
			String path = (String) imageView.getTag();
			if (!TextUtils.isEmpty(path)) {
				String uri = Uri.decode(Uri.fromFile(new File(path)).toString());
				Intent intent = new Intent(getActivity(), ImageCheckActivity.class);
				intent.putExtra("url", uri);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled captures or picks leave the current selection
		// untouched.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 10:
					showImage(imagePath);
					break;
				case 11:
					showImage(data.getStringExtra("path"));
					break;
				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		}
	}

	/**
	 * A null or empty path falls to the else branch and shows the add controls again.
	 */
	public void showImage(String path) {
		if(!TextUtils.isEmpty(path)) {
			addImageView.setVisibility(View.GONE);
			addImageText.setVisibility(View.GONE);
			selectImageLayout.setVisibility(View.VISIBLE);
			String pic = Uri.decode(Uri.fromFile(new File(path)).toString());
			// The tag holds the raw file path, not the URI, because the upload decodes the file
			// from it.
			imageView.setTag(path);
			// The preview is loaded at 100x100, with the img_default drawable if loading fails.
			Picasso.with(getActivity()).load(pic).error(ResourceUtil.getDrawableId(getActivity(), "img_default")).resize(100, 100).into(imageView);
		} else {
			selectImageLayout.setVisibility(View.GONE);
			addImageView.setVisibility(View.VISIBLE);
			addImageText.setVisibility(View.VISIBLE);
		}
	}

	public void uploadImage() {
		showProgressDialog(getString(ResourceUtil.getStringId(getActivity(), "net_loading")), true);
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				return request();
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}

			protected String request() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", PreferenceStore.getUid2(getActivity()));
				if(imageView.getTag() != null) {
					String pic = (String) imageView.getTag();
					// If the bitmap cannot be decoded, the "image" key is left out and the request
					// is still sent with only userId and id.
					Bitmap bitmap = ImageUtil.decodeSampledBitmap(pic);
					if(bitmap != null) {
						map.put("image", ImageUtil.compressToBase64(getActivity(), bitmap));
					}
				}
				map.put("id", commentId);
				return HttpHunter.postMap(getActivity(), "https://api.reader.example/comment/uploadImg", map);
			}

			protected void handleResult(String result) {
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				dismissProgressDialog();
				String errorMsg = getString(ResourceUtil.getStringId(getActivity(), "net_error"));
				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject json = new JSONObject(result);
						String msg = "";
						if (json.has("msg")) {
							msg = json.getString("msg");
						}
						if (json.has("ret") && "1".equals(json.getString("ret"))) {
							APUtil.toast(getActivity(), "提交成功！", Toast.LENGTH_SHORT);
							// Success closes the host activity, which ends the whole flow.
							getActivity().finish();
						} else {
							msg = TextUtils.isEmpty(msg) ? errorMsg : msg;
							APUtil.toast(getActivity(), msg, Toast.LENGTH_SHORT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					APUtil.toast(getActivity(), errorMsg, Toast.LENGTH_SHORT);
				}
			}
		}.execute();
	}
}
