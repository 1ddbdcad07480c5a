/*
 * Builds a bottom sheet that offers two payment choices and reports which one was tapped. build
 * inflates the layout, finds both rows and their selection marks and creates the dialog, so it
 * must be called before any other method; the setters return this for chaining, and show displays
 * the sheet. Each tap marks its own row, clears the other, closes the sheet and then calls the
 * listener.
 */
package com.drabelix.reader.internal.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanlemex.util.ResourceUtil;

/**
 * 支付方式选择dialog
 */
public class PayTypeDialog {
	
	private Context context;
	private Display display;
	private Dialog dialog;
	private ImageView wxPaySelect;
	private ImageView aliPaySelect;
	private RelativeLayout wxPayLayout;
	private RelativeLayout aliPayLayout;
	
	public PayTypeDialog(Context context) {
		this.context = context;
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();
	}

	/**
	 * The suppression covers Display.getWidth, used below to stretch the sheet to the full screen
	 * width.
	 */
	@SuppressWarnings("deprecation")
	public PayTypeDialog build() {
		View view = LayoutInflater.from(context).inflate(
				ResourceUtil.getLayoutId(context, "payment_method_dialog_layout"), null);
		
		// 设置dialog的宽度为当前手机屏幕的宽度
		view.setMinimumWidth(display.getWidth());
		// 获取自定义Dialog布局中的元素
		aliPayLayout = (RelativeLayout) view.findViewById(ResourceUtil.getId(context, "ali_pay_click"));
		aliPaySelect = (ImageView) view.findViewById(ResourceUtil.getId(context, "ali_pay_select"));
		wxPayLayout = (RelativeLayout) view.findViewById(ResourceUtil.getId(context, "wx_pay_click"));
		wxPaySelect = (ImageView) view.findViewById(ResourceUtil.getId(context, "wx_pay_select"));
				
		// 定义Dialog布局和参数
		dialog = new Dialog(context, ResourceUtil.getStyleId(context, "ActionSheetDialogStyle"));
		dialog.setContentView(view);
		
		// 调整dialog位置
		Window dialogWindow = dialog.getWindow();
        // Bottom-left gravity with zero offsets pins the sheet to the bottom edge of the screen,
        // starting at its left edge.
        dialogWindow.setGravity(Gravity.BOTTOM|Gravity.LEFT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0; // 新位置X坐标
        lp.y = 0; // 新位置Y坐标
        dialogWindow.setAttributes(lp);
		return this;
	}
	
	/**
	 * Sets the click handlers on both rows; with a null listener a tap still updates the marks and
	 * closes the sheet.
	 */
	public PayTypeDialog setOnPaymentSelectListener(final OnPaymentSelectListener listener) {
		aliPayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wxPaySelect.setSelected(false);
				aliPaySelect.setSelected(true);
				// The sheet is dismissed before the callback runs, so the listener sees it already
				// closing.
				dialog.dismiss();
				if (listener != null) {
					listener.onAliPaySelected();
				}
			}
		});
		wxPayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aliPaySelect.setSelected(false);
				wxPaySelect.setSelected(true);
				dialog.dismiss();
				if (listener != null) {
					listener.onWxPaySelected();
				}
			}
		});
		return this;
	}
	

	public void show() {
		dialog.show();
	}

	public PayTypeDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public PayTypeDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}
	
	public static interface OnPaymentSelectListener {
		
		public void onAliPaySelected();
		
		public void onWxPaySelected();
	}
	
}
