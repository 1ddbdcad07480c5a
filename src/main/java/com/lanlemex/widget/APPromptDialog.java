/*
 * Builds a modal prompt dialog whose body is either a title plus a message or a layout the caller
 * supplies, with a button row of either one middle button or a left/right pair split by a divider.
 * The Builder only records settings; create() makes a new APPromptDialog, looks up its views by
 * resource name through ResourceUtil and applies the settings. Before each OnDialogClickListener
 * is attached to its button, its dialog field is set to the new instance, so a listener reused
 * across create() calls refers to the most recent dialog.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanlemex.util.ResourceUtil;

/**
 * 提示框
 */
public class APPromptDialog extends APDialog {

	/**
	 * Back presses and taps outside the window are both disabled, so neither of them closes the
	 * prompt.
	 */
	protected APPromptDialog(Context context) {
		super(context, ResourceUtil.getLayoutId(context, "ap_dialog_prompt"));
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public static class Builder {

		/**
		 * The constructor is private, so this factory is the only way to get a builder.
		 */
		public static Builder from(Context context) {
			return new Builder(context);
		}

		private Context bContext;

		private int bCustomViewResId;
		private String bTitle;
		private String bMsg;
		private String bBtnLeftText;
		private String bBtnRightText;
		private String bBtnMiddleText;
		private OnDialogClickListener bBtnLeftOnClickListener;
		private OnDialogClickListener bBtnRightOnClickListener;
		private OnDialogClickListener bBtnMiddleOnClickListener;
		private Integer leftButtonBackground;
		private Integer rightButtonBackground;
		private Integer middleButtonBackground;
		private boolean isBtnMiddleStyle;
		private boolean maxlines;

		/**
		 * Defaults: -1 means no custom view, the empty title is later hidden, the left/right pair
		 * layout is used, and the message is capped at two lines.
		 */
		private Builder(Context context) {
			this.bContext = context;
			this.bCustomViewResId = -1;
			this.isBtnMiddleStyle = false;
			this.bTitle = "";
			this.maxlines = true;
		}

		/**
		 * Any value other than -1 replaces the whole body in create(), so setTitle and setMsg then
		 * have no visible effect.
		 */
		public Builder setCustomView(int resId) {
			this.bCustomViewResId = resId;
			return this;
		}

		/**
		 * 设置消息内容
		 */
		public Builder setMsg(String text) {
			bMsg = text;
			return this;
		}
		
		/**
		 * Passing false skips the setMaxLines call in create(), so the message keeps the line
		 * limit from the layout.
		 */
		public Builder setMsg(String text,boolean maxlines) {
			bMsg = text;
			this.maxlines = maxlines;
			return this;
		}
		/**
		 * 设置标题TITLE
		 */
		public Builder setTitle(String text) {
			bTitle = text;
			return this;
		}

		/**
		 * 设置默认style的左边按钮
		 */
		public Builder setLeftButton(String text,
									 final OnDialogClickListener listener) {
			bBtnLeftText = text;
			bBtnLeftOnClickListener = listener;
			return this;
		}

		/**
		 * 设置默认style的右边按钮
		 */
		public Builder setRightButton(String text,
									  final OnDialogClickListener listener) {
			bBtnRightText = text;
			bBtnRightOnClickListener = listener;
			return this;
		}

		/**
		 * 设置默认style的左边按钮
		 */
		public Builder setLeftButton(String text, int buttonBackground,
									 final OnDialogClickListener listener) {
			bBtnLeftText = text;
			bBtnLeftOnClickListener = listener;
			// create() applies this int with setTextColor, so it must be a color value; the
			// overload without it keeps any color set earlier.
			leftButtonBackground = buttonBackground;
			return this;
		}

		/**
		 * 设置默认style的右边按钮
		 */
		public Builder setRightButton(String text, int buttonBackground,
									  final OnDialogClickListener listener) {
			bBtnRightText = text;
			bBtnRightOnClickListener = listener;
			rightButtonBackground = buttonBackground;
			return this;
		}

		/**
		 * 设置默认style的中间按钮
		 */
		public Builder setMiddleButton(String text,
									   final OnDialogClickListener listener) {
			// Once this is called, the middle style stays on for this builder and create() ignores
			// the left and right settings.
			isBtnMiddleStyle = true;
			bBtnMiddleText = text;
			bBtnMiddleOnClickListener = listener;
			return this;
		}

		/**
		 * 设置默认style的中间按钮有颜色设置
		 */
		public Builder setMiddleButton(String text, int buttonBackground,
									   final OnDialogClickListener listener) {
			isBtnMiddleStyle = true;
			bBtnMiddleText = text;
			bBtnMiddleOnClickListener = listener;
			middleButtonBackground = buttonBackground;
			return this;
		}
		
		public APPromptDialog create() {
			APPromptDialog dialog = new APPromptDialog(bContext);

			// The content FrameLayout is emptied first and the custom layout is then inflated into
			// it with attachToRoot true.
			if (bCustomViewResId != -1) {
				FrameLayout content = (FrameLayout) dialog.findViewById(ResourceUtil.getId(bContext, "content"));
				content.removeAllViews();
				LayoutInflater.from(bContext).inflate(bCustomViewResId,
						content, true);
			} else {
				TextView msgView = (TextView) dialog.findViewById(ResourceUtil.getId(bContext, "text_msg"));
				msgView.setText(bMsg);
				
				// With the default, setMsg(text) alone limits the message to two lines.
				if (maxlines) {
					msgView.setMaxLines(2);
				}

				TextView titleView = (TextView) dialog.findViewById(ResourceUtil.getId(bContext, "text_title"));
				// TextUtils.isEmpty treats both null and the default "" as empty, so the title row
				// shows only after a non-empty setTitle.
				if (TextUtils.isEmpty(bTitle)) {
					titleView.setVisibility(View.GONE);
				} else {
					titleView.setVisibility(View.VISIBLE);
					titleView.setText(bTitle);
				}
			}

			TextView leftBtn = (TextView) dialog.findViewById(ResourceUtil.getId(bContext,"btn_left"));
			TextView middleBtn = (TextView) dialog.findViewById(ResourceUtil.getId(bContext,"btn_middle"));

			TextView rightBtn = (TextView) dialog.findViewById(ResourceUtil.getId(bContext, "btn_right"));
			View spanView = dialog.findViewById(ResourceUtil.getId(bContext, "divider_btn"));
			// Middle style hides the pair and the divider between them, leaving one centered
			// action.
			if(isBtnMiddleStyle){
				leftBtn.setVisibility(View.GONE);
				rightBtn.setVisibility(View.GONE);
				spanView.setVisibility(View.GONE);
				middleBtn.setVisibility(View.VISIBLE);
				middleBtn.setText(bBtnMiddleText);
				// Only a listener that exists gets the dialog reference; a null listener is still
				// passed to setOnClickListener below.
				if (bBtnMiddleOnClickListener != null) {
					bBtnMiddleOnClickListener.dialog = dialog;
				}
				// Without a color overload the button keeps the text color from the layout.
				if(middleButtonBackground != null)
					middleBtn.setTextColor(middleButtonBackground);
				middleBtn.setOnClickListener(bBtnMiddleOnClickListener);
			}else{
				middleBtn.setVisibility(View.GONE);
				leftBtn.setVisibility(View.VISIBLE);
				rightBtn.setVisibility(View.VISIBLE);
				spanView.setVisibility(View.VISIBLE);
				leftBtn.setText(bBtnLeftText);
				if (bBtnLeftOnClickListener != null) {
					bBtnLeftOnClickListener.dialog = dialog;
				}
				// Each side is colored only if its own color overload was used, so one side can be
				// colored while the other keeps the layout default.
				if(leftButtonBackground != null)
					leftBtn.setTextColor(leftButtonBackground);
				if(rightButtonBackground != null)
					rightBtn.setTextColor(rightButtonBackground);
				leftBtn.setOnClickListener(bBtnLeftOnClickListener);
	
				rightBtn.setText(bBtnRightText);
				if (bBtnRightOnClickListener != null) {
					bBtnRightOnClickListener.dialog = dialog;
				}
				rightBtn.setOnClickListener(bBtnRightOnClickListener);
			}

			return dialog;
		}
	}

}
