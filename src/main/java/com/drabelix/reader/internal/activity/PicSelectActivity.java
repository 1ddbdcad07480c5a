/*
 * Lists the device's image folders gathered by AlbumHelper and hands a tapped folder's images to
 * the image grid screen. The grid is started for result with request code 1. When it returns
 * RESULT_OK, its data is passed back unchanged to this screen's caller and this screen closes, so
 * both pickers close in one step. The single-choice flag is read from this screen's own intent and
 * forwarded to the grid.
 */
package com.drabelix.reader.internal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.widget.picselect.AlbumHelper;
import com.drabelix.reader.internal.widget.picselect.ImageFolder;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择图片: the phone's albums; an album opens its photos (PicImageGridActivity), and the photo
 * picked there ("path", or ImageUtil.selectedPaths when several) is handed back. "single" asks
 * for one photo.
 */
public class PicSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		APActionBar.OnActionBarListener {

	/**
	 * Filled once in onCreate; the adapter and the click handler both index into it by list
	 * position.
	 */
	private List<ImageFolder> folders;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_pic_select"));
		APActionBar actionBar = (APActionBar) findViewById(ResourceUtil.getId(context, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("选择相册");
		actionBar.setOnActionBarListener(this);
		AlbumHelper helper = AlbumHelper.getInstance();
		// The helper is initialised with the application context, not the activity, before its
		// folders are read.
		helper.init(getApplicationContext());
		folders = helper.getImageFolders();
		ListView listView = (ListView) findViewById(ResourceUtil.getId(context, "list_view"));
		listView.setAdapter(new FolderAdapter());
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, PicImageGridActivity.class);
		// The folder's images are copied into an ArrayList so the list can be stored as an intent
		// extra.
		intent.putExtra("imagelist", new ArrayList<>(folders.get(position).images));
		intent.putExtra("single", getIntent().getBooleanExtra("single", false));
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or other result keeps this screen open, so the user can pick another folder.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// The grid's result intent, which carries the chosen path data, is forwarded
			// unchanged.
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}

	@Override
	public void onAction(APActionBar actionBar, int id, View view) {
	}

	/**
	 * Adapter over the outer folders list; item ids are just the row positions.
	 */
	class FolderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is supplied; a recycled row is filled
			// again below.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(ResourceUtil.getLayoutId(context, "item_list_pic_folder"), null);
			}
			ImageFolder folder = folders.get(position);
			ImageView cover = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "image"));
			TextView name = (TextView) convertView.findViewById(ResourceUtil.getId(context, "text_name"));
			// The cover is the first image's thumbnail, so each folder must hold at least one
			// image; Picasso resizes it to 120 by 120 and crops the centre.
			Picasso.with(context).load(new File(folder.images.get(0).thumbnailPath)).resize(120, 120).centerCrop().into(cover);
			// The label is the folder name followed by its image count in full-width parentheses;
			// for example, a folder with 12 images shows name（12）.
			name.setText(folder.name + "（" + folder.images.size() + "）");
			return convertView;
		}
	}
}
