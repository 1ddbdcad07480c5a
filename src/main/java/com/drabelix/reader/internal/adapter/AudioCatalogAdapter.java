/*
 * Lists the chapters of one audiobook and marks, for each row, its download state, whether the
 * user has listened to it, and whether it is the chapter now playing. Tapping a row's download
 * area starts a background download. Download state comes from checking the cache for a file named
 * by the MD5 of the book id plus the chapter id, with a ".a" suffix; getView, onClick and
 * getItemViewType all derive that same name. The listening history and the now-playing record are
 * read from PreferenceStore once in the constructor. After that they change only through
 * updateHistory, which redraws the list.
 */
package com.drabelix.reader.internal.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.util.ResourceUtil;
import com.google.gson.Gson;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.entity.AudioBookCatalog;
import com.drabelix.reader.internal.entity.AudioBookCatalogRoot;
import com.drabelix.reader.internal.entity.AudioBookInfo;
import com.drabelix.reader.internal.entity.AudioBookUserHistory;
import com.drabelix.reader.internal.server.AudioPlayDownloadService;
import com.drabelix.reader.internal.util.FileUtil2;
import com.drabelix.reader.internal.util.Md5Util;

import java.util.List;

public class AudioCatalogAdapter extends BaseAdapter implements View.OnClickListener{
	
	private Context context;
	private LayoutInflater inflater;
	private List<AudioBookCatalog> catalogs;
	private AudioBookInfo audioBookInfo;
	private String audioId;
	/**
	 * This is the id used to look up listening history. A logged-out user gets "-1", so the
	 * history lookup runs under that value.
	 */
	String userId;
	/**
	 * Holds the chapters this user has listened to in this book. It may be null, in which case no
	 * row is marked as heard.
	 */
	AudioBookUserHistory history;
    /**
     * The now-playing record marks a row only when its id equals this adapter's audioId.
     */
    AudioBookCatalogRoot catalogRoot;
    private boolean showDownloadState;
	
	/**
	 * Does the same setup as the four-argument constructor, with the download icon shown.
	 */
	public AudioCatalogAdapter(Context context, List<AudioBookCatalog> catalogs, AudioBookInfo audioBookInfo) {
		this.context = context;
		this.catalogs = catalogs;
		this.audioBookInfo = audioBookInfo;
		this.audioId = audioBookInfo.getAudioId();
		this.inflater = LayoutInflater.from(context);

        if (PreferenceStore.isLoggedIn(context)) {
            userId = PreferenceStore.getUid2(context);
        } else {
            userId = "-1";
        }
        this.history = PreferenceStore.getAudioHistoryItem(context,  userId, audioId);
        this.catalogRoot = PreferenceStore.getAudioPlayNow(context);
        this.showDownloadState = true;
	}

    public AudioCatalogAdapter(Context context, List<AudioBookCatalog> catalogs, AudioBookInfo audioBookInfo, boolean showDownloadState) {
        this.context = context;
        this.catalogs = catalogs;
        this.audioBookInfo = audioBookInfo;
        this.audioId = audioBookInfo.getAudioId();
        this.inflater = LayoutInflater.from(context);

        if (PreferenceStore.isLoggedIn(context)) {
            userId = PreferenceStore.getUid2(context);
        } else {
            userId = "-1";
        }
        this.history = PreferenceStore.getAudioHistoryItem(context,  userId, audioId);
        this.catalogRoot = PreferenceStore.getAudioPlayNow(context);
        this.showDownloadState = showDownloadState;

    }
	
	@Override
	public int getCount() {
		return this.catalogs.size();
	}

	@Override
	public Object getItem(int position) {
		return this.catalogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AudioCatalogViewHolder holder;
		
		if(convertView == null) {
			holder = new AudioCatalogViewHolder();
			
			convertView = inflater.inflate(ResourceUtil.getLayoutId(this.context, "audio_book_catalog_item"), null);
			holder.nameView = (TextView) convertView.findViewById(ResourceUtil.getId(context, "name_view"));
			holder.downloadState = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "download_state"));
			holder.downloadClick = (FrameLayout) convertView.findViewById(ResourceUtil.getId(context, "download_click"));
            holder.playState = (ImageView) convertView.findViewById(ResourceUtil.getId(context, "play_state"));
			convertView.setTag(holder);
			
		} else {
			holder = (AudioCatalogViewHolder) convertView.getTag();
		}
		
		AudioBookCatalog catalog = this.catalogs.get(position);
		holder.nameView.setText(catalog.getName());

		// When shown, the icon depends on whether the chapter's cache file exists. For example,
		// book "a1" with chapter "7" checks the MD5 of "a17" plus ".a".
		if (showDownloadState) {
            holder.downloadState.setVisibility(View.VISIBLE);
            String fileName = Md5Util.md5(audioId + catalog.getId()) + ".a";
            if (FileUtil2.cacheExists(this.context, fileName)) {
                holder.downloadState.setImageResource(ResourceUtil.getMipMapId(this.context, "audio_chapter_downloaded"));
            } else {
                holder.downloadState.setImageResource(ResourceUtil.getMipMapId(this.context, "audio_chapter_download"));
            }
		} else {
            holder.downloadState.setVisibility(View.GONE);
        }

        // The color is reset first, then overridden by the history color and finally by the
        // playing color. A chapter that is both heard and playing therefore ends up in the playing
        // color.
        holder.nameView.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(this.context, "black_02")));

        // The play marker is hidden by default on every bind, so a recycled row never keeps a
        // stale one.
        holder.playState.setVisibility(View.INVISIBLE);

        if (history != null) {
            List<AudioBookCatalog> readlist = history.getReadlist();
            if (readlist != null) {
                // Every read entry is compared by id. A match only changes the color, so duplicate
                // entries are harmless.
                for (AudioBookCatalog catalog1 : readlist) {
                    if (catalog.getId().equals(catalog1.getId())) {
                        holder.nameView.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(this.context, "nick_name")));
                    }
                }
            }
        }

        // The play position is a list index, not a chapter id. With a matching book id and a
        // position of 2, only the third row shows the play icon; a negative position marks no row.
        if (catalogRoot != null && !TextUtils.isEmpty(catalogRoot.getId()) && audioId.equals(catalogRoot.getId())) {
            if (catalogRoot.getPalyPosition() >= 0) {
                if (position == catalogRoot.getPalyPosition()) {
                    holder.playState.setVisibility(View.VISIBLE);
                    holder.nameView.setTextColor(context.getResources().getColor(ResourceUtil.getColorId(this.context, "actionbar_blue")));
                }
            }
        }

		// The position is stored as an Integer tag and read back in onClick to find the chapter.
		holder.downloadClick.setTag(position);
		holder.downloadClick.setOnClickListener(this);
		
		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ResourceUtil.getId(this.context, "download_click")) {
			int position = (Integer) v.getTag();
			AudioBookCatalog catalog = this.catalogs.get(position);

            String fileName = Md5Util.md5(audioId + catalog.getId()) + ".a";
			// A chapter already in the cache only triggers a toast. Otherwise the service gets the
			// book and chapter as Gson JSON, the audio URL, and, under the filename extra, the
			// same cache file name that getView checks.
			if (!FileUtil2.cacheExists(this.context, fileName)) {
				Intent intent = new Intent(this.context, AudioPlayDownloadService.class);
				intent.putExtra("book_json", new Gson().toJson(audioBookInfo));
				intent.putExtra("catalog_json", new Gson().toJson(catalog));
				intent.putExtra("url", catalog.getAudioUrl());
				intent.putExtra("filename", fileName);
				this.context.startService(intent);
			} else {
				Toast.makeText(this.context, "文件已下载！", Toast.LENGTH_SHORT).show();
			}
		} 
	}

	/**
	 * Replaces the list reference without copying it, then redraws.
	 */
	public void setCatalogs(List<AudioBookCatalog> catalogs) {
		this.catalogs = catalogs;
		notifyDataSetChanged();
	}

    /**
     * Lets the caller push in a fresh history and now-playing record, since the constructor reads
     * them only once.
     */
    public void updateHistory(AudioBookUserHistory history, AudioBookCatalogRoot catalogRoot) {
        this.history = history;
        this.catalogRoot = catalogRoot;
        notifyDataSetChanged();
    }

	public List<AudioBookCatalog> getCatalogs() {
        return catalogs;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        AudioBookCatalog catalog = this.catalogs.get(position);
        String fileName = Md5Util.md5(audioId + catalog.getId()) + ".a";

        if (FileUtil2.cacheExists(this.context, fileName)) {
            return 0;
        }

        return 1;

    }

    class AudioCatalogViewHolder {
		TextView nameView;
		ImageView downloadState;
        ImageView playState;
		FrameLayout downloadClick;
	}
}
