/*
 * Extends APDialog, with its layout and style looked up by name through ResourceUtil. The sheet is
 * anchored at the bottom and can be closed with back or a tap outside. The constructor binds the
 * five buttons and routes them all to onClick. create adds the callback and maps cancel onto
 * ShareCallback.onCancel.
 */
package com.drabelix.reader.internal.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APDialog;

/**
 * Bottom sheet with five share buttons. A tap on any of them closes the sheet before the matching
 * callback runs.
 */
public class ShareDialog2 extends APDialog implements View.OnClickListener {
	
	/**
	 * Kept for the ResourceUtil id lookups in bindViews.
	 */
	private Context context;
	private ImageView weixinButton;
	private ImageView weixinFriendsButton;
	private ImageView weiboButton;
	private ImageView qqButton;
	private ImageView qqZoneButton;
	private ShareCallback listener;

	/**
	 * The sheet with the listener already set; a cancelled sheet reports onCancel.
	 */
	public static ShareDialog2 create(Context context, final ShareCallback listener) {
		ShareDialog2 dialog = new ShareDialog2(context);
		dialog.setOnShareListener(listener);
		// The cancel listener keeps the listener passed to create. A later setOnShareListener
		// changes the button callbacks but not the cancel callback.
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				listener.onCancel();
			}
		});
		return dialog;
	}

	public ShareDialog2(Context context) {
		super(context, ResourceUtil.getLayoutId(context, "new_share_dialog_layout"), 
				ResourceUtil.getStyleId(context, "ActionSheetDialogStyle"));
		this.context = context;
		// Sits at the bottom, centred horizontally.
		setGravity(Gravity.BOTTOM | Gravity.CENTER);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		// Every one of the five ids must exist in the layout. A missing one leaves its field null,
		// and bindViews then fails on setOnClickListener.
		bindViews();
	}
	
	/**
	 * The constructor already calls this. Calling it again finds the same views and sets the same
	 * listener.
	 */
	public void bindViews() {
		weixinButton = (ImageView) findViewById(ResourceUtil.getId(context,  "share_weixin_click"));
		weixinFriendsButton = (ImageView) findViewById(ResourceUtil.getId(context,  "share_weixin_friends_click"));
		weiboButton = (ImageView) findViewById(ResourceUtil.getId(context,  "share_weibo_click"));
		qqButton = (ImageView) findViewById(ResourceUtil.getId(context,  "share_qq_click"));
		qqZoneButton = (ImageView) findViewById(ResourceUtil.getId(context,  "share_qq_zone_click"));
		
		// All five buttons share this dialog as their listener, and onClick tells them apart by
		// identity.
		weixinButton.setOnClickListener(this);
		weixinFriendsButton.setOnClickListener(this);
		weiboButton.setOnClickListener(this);
		qqButton.setOnClickListener(this);
		qqZoneButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// With no listener set, any click only closes the sheet. With a listener set, views other
		// than the five buttons are ignored.
		if (listener !=null) {
			if (weixinButton == v) {
				// The sheet is dismissed before the callback, so the callback already sees it
				// closed.
				dismiss();
				listener.onWeixinClick();
			} else if (weixinFriendsButton == v) {
				dismiss();
				listener.onWeixinFriendsClick();
			} else if (weiboButton == v) {
				dismiss();
				listener.onWeiboClick();
			} else if (qqButton == v) {
				dismiss();
				listener.onQqClick();
			} else if (qqZoneButton == v) {
				dismiss();
				listener.onQqZoneClick();
			}
		} else {
			dismiss();
		}
	}
	
	public void setOnShareListener(ShareCallback listener) {
		// Replaces the button callback; with null, every button only closes the sheet.
		this.listener = listener;
	}

	/**
	 * Each caller implements the buttons it shares to; the others do nothing.
	 */
	public static interface ShareCallback {

		public default void onWeixinClick() {}
		
		public default void onWeixinFriendsClick() {}
		
		public default void onWeiboClick() {}
		
		public default void onQqClick() {}
		
		public default void onQqZoneClick() {}

		/**
		 * Reached only through the cancel listener that create installs; a sheet built with the
		 * constructor never calls it.
		 */
		public default void onCancel() {}

	}
}
