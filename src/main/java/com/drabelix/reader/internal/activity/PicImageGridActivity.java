/*
 * Album picker that shows the images passed in the "imagelist" extra in a grid backed by
 * ImageGridAdapter. The adapter reports back through the handler and a selection listener. In
 * multi-select mode the finish button copies the adapter's selected paths into the static
 * ImageUtil.selectedPaths and returns RESULT_OK with no data. In single mode ("single" extra true)
 * that button is hidden, and handler message 1 returns the first selected path in the "path"
 * extra.
 */
package com.drabelix.reader.internal.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.widget.picselect.AlbumHelper;
import com.drabelix.reader.internal.widget.picselect.ImageGridAdapter;
import com.drabelix.reader.internal.widget.picselect.ImageItem;
import com.drabelix.reader.internal.widget.picselect.ImageUtil;

import java.util.List;

public class PicImageGridActivity extends BaseActivity implements APActionBar.OnActionBarListener{

	List<ImageItem> imageList;
	GridView gridView;
	ImageGridAdapter adapter;
	AlbumHelper helper;
	Button bt;
	private APActionBar actionBar;
	private boolean isSingleSelect;
	
	/**
	 * Created on the UI thread, so messages from the adapter are handled there. A what of 0 shows
	 * the album prompt toast, and a what of 1 completes a single selection; other codes are
	 * ignored.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(PicImageGridActivity.this, getString(ResourceUtil.getStringId(context, "pic_select_photo_album_prompt")), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if(isSingleSelect){
					// Assumes the adapter sends message 1 only after a path has been selected;
					// with an empty list, get(0) throws.
					String path = adapter.selectedPaths.get(0);
					Intent data = new Intent();
					data.putExtra("path", path);
					setResult(Activity.RESULT_OK, data);
					finish();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "activity_image_grid"));
		initActionBar();
		isSingleSelect = getIntent().getBooleanExtra("single", false);
		helper = AlbumHelper.getInstance();
		helper.init(getApplicationContext());
		imageList = (List<ImageItem>) getIntent().getSerializableExtra("imagelist");
		// Must run before the bt.setText call below, which reads adapter. The selection listener
		// set there uses bt, which is assigned just afterwards and before any selection can occur.
		initGridView();
		bt = (Button) findViewById(ResourceUtil.getId(context, "bt"));
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result travels through a static field instead of the Intent, so the caller
				// reads ImageUtil.selectedPaths after RESULT_OK.
				ImageUtil.selectedPaths = adapter.selectedPaths;
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		// Initial label shows how many paths the adapter starts with as selected; the selection
		// listener keeps the count current.
		bt.setText(getString(ResourceUtil.getStringId(context, "btn_finish")) + "(" + adapter.selectedPaths.size() + ")");
		if(isSingleSelect){
			bt.setVisibility(View.GONE);
		}
	}
	
	private void initActionBar() {
		actionBar = (APActionBar) findViewById(ResourceUtil.getId(this, "action_bar"));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("相册");
		actionBar.setOnActionBarListener(this);
	}
	@Override
	public void onActionUp(APActionBar actionBar) {
		finish();
	}
	@Override
	public void onAction(APActionBar actionBar, int resId, View view) {
	}

	private void initGridView() {
		gridView = (GridView) findViewById(ResourceUtil.getId(context, "gridview"));
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageGridAdapter(this, imageList, handler);
		gridView.setAdapter(adapter);
		adapter.setOnSelectionChangedListener(new ImageGridAdapter.OnSelectionChangedListener() {
			@Override
			public void onSelectionChanged(int selectedCount) {
				bt.setText(getString(ResourceUtil.getStringId(context, "btn_finish")) + "(" + selectedCount + ")");
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Redraws every cell after a tap so the selection state shown matches the adapter.
				adapter.notifyDataSetChanged();
			}
		});
	}
}
