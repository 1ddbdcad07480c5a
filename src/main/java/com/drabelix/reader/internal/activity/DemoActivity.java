/*
 * Streams and plays an audio file from a fixed URL, passed through HttpHunter.route, behind a
 * layout with two views looked up by id. The player is created in onCreate and released in
 * onDestroy.
 */
package com.drabelix.reader.internal.activity;

import com.lanlemex.http.HttpHunter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanlemex.util.ResourceUtil;

import java.io.IOException;

public class DemoActivity extends BaseActivity {

	RelativeLayout rootLayout;
	ImageView imageView;
	MediaPlayer player;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(context, "aaaa"));
		rootLayout = (RelativeLayout) findViewById(ResourceUtil.getId(context, "image_01"));
		imageView = (ImageView) findViewById(ResourceUtil.getId(context, "image_02"));
		
		// The remote source is prepared in the background and starts playing once it is ready.
		// Only IOException is caught.
		player = new MediaPlayer();
		try {
			player.setDataSource(HttpHunter.route("http://192.168.1.102:1231/music/a.mp3"));
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate assigns player before its try block, so release runs on a player here, even
		// when setting the source failed.
		player.release();
	}
	
}
