/*
 * init must be called before getImageFolders. getImageFolders runs one media-store query for id,
 * path and bucket name, sorted by modification time with the newest first. Rows are grouped in a
 * LinkedHashMap, so folders appear in the order of their newest image and each folder's images
 * stay newest first. The singleton holds only the application context.
 */
package com.drabelix.reader.internal.widget.picselect;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lanlemex.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册: the phone's photos from the media store, grouped by the album (folder) they are in, the
 * newest first.
 */
public class AlbumHelper {

	private static AlbumHelper instance;

	private Context context;

	public static AlbumHelper getInstance() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		// The application context keeps an Activity from being held by the static singleton.
		this.context = context.getApplicationContext();
	}

	public List<ImageFolder> getImageFolders() {
		Map<String, ImageFolder> folders = new LinkedHashMap<String, ImageFolder>();
		String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				ImageItem item = new ImageItem();
				item.imageId = cursor.getString(0);
				item.imagePath = cursor.getString(1);
				// No separate thumbnail is looked up; the full image path also serves as the
				// thumbnail.
				item.thumbnailPath = item.imagePath;
				String name = cursor.getString(2);
				// Folders are keyed by bucket display name, so two directories with the same name
				// merge into one folder.
				ImageFolder folder = folders.get(name);
				if (folder == null) {
					folder = new ImageFolder();
					folder.name = name;
					folder.images = new ArrayList<ImageItem>();
					folders.put(name, folder);
				}
				folder.images.add(item);
			}
		} catch (Exception e) {
			// A failing query is logged, and the folders read so far are still returned.
			LogUtil.x(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return new ArrayList<ImageFolder>(folders.values());
	}
}
