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
		
		// prepare() is synchronous on the main thread, so onCreate waits for the remote source.
		// Only IOException is caught.
		player = new MediaPlayer();
		try {
			player.setDataSource(HttpHunter.route("http://192.168.1.102:1231/music/a.mp3"));
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
