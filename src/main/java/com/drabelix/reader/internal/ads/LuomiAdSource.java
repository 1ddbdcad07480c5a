/*
 * Requests one big-image native ad from the Luomi SDK on each showAd and shows its picture in the
 * image ad view, hiding the fallback layout. showAd stores the three views in fields because the
 * result arrives later through the listener. The listener passes the first item to a Handler, and
 * handleMessage then calls bindNativeAd on the Handler's thread. loadPending and loadFailed feed
 * shouldFallback.
 */
package com.drabelix.reader.internal.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanlemex.util.LogUtil;
import com.lanlemex.util.ResourceUtil;
import com.centent.hh.b.HHType;
import com.centent.hh.b.HhInfo;
import com.centent.hh.b.mian.HmNative;
import com.centent.hh.b.mian.NativeListener;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LuomiAdSource extends AdHolder {

	HmNative nativeAd;
	boolean loadPending = true;
	boolean loadFailed = false;
	
	RelativeLayout adContainer;
	RelativeLayout fallbackLayout;
	ImageView imageView;
	
	public LuomiAdSource(Context context) {
        super(context);
    }

    @Override
    public void showAd(final RelativeLayout adContainer, final RelativeLayout fallbackLayout, final ImageView imgAdView) {

        LogUtil.e("showad", "显示洛米原生");

        // Saved before the request so the handler and bindNativeAd see the views of the latest
        // call.
        this.adContainer = adContainer;
        this.fallbackLayout = fallbackLayout;
        this.imageView = imgAdView;
        try {
			// A new HmNative replaces the previous one on every call.
			nativeAd = new HmNative(context, HHType.MESSAGE_BIG_IMG + "", new NativeListener() {
				
				@Override
				public void LoadSuccess(List list) {
					loadPending = false;
					loadFailed = false;
					// The flags are set to success even for an empty list, in which case nothing
					// is bound.
					if (list.size() > 0) {
						HhInfo hhInfo = (HhInfo) list.get(0);
						LogUtil.e("showad", hhInfo.toString());
						Message msg = handler.obtainMessage();
						msg.obj = hhInfo;
						handler.sendMessage(msg);
					}
				}

				@Override
				public void LoadError(String msg) {
					System.out.println(">>>>>>>>>>>" + msg);
					loadFailed = true;
				}
			}, 1);
        } catch (Exception ex) {
        	// A constructor exception is only logged; the flags keep their previous values.
        	LogUtil.x(ex);
        }
    }

	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * created this source.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			HhInfo hhInfo = (HhInfo) msg.obj;
			if (hhInfo != null) {
				bindNativeAd(hhInfo, adContainer, imageView, nativeAd);
			}
		}
	};
	
    @Override
    public boolean shouldFallback() {
    	return loadPending && loadFailed;
    }
    
    public void bindNativeAd(HhInfo hhInfo, final RelativeLayout adContainer, final ImageView imgAdView, HmNative hmNative) {
    	
    	// The tags let later code read the ad kind (2 here, 1 for Tencent), its data and the SDK
    	// object from the view.
    	imgAdView.setTag(ResourceUtil.getId(context, "ad_type"), 2);
    	imgAdView.setTag(ResourceUtil.getId(context, "ad_data"), hhInfo);
    	imgAdView.setTag(ResourceUtil.getId(context, "luomi_ad"), hmNative);
    	
        Picasso.with(context)
                .load(hhInfo.getImgurl())
                .skipMemoryCache()
                .priority(Picasso.Priority.HIGH).noFade()
                .noPlaceholder().into(imgAdView);
        
        LogUtil.e("showad", "设置洛米信息流数据");
        
        // Reports the impression to the SDK after the image load is queued. The visibility switch
        // below uses the fallbackLayout and imageView fields, so showAd must have run first.
        hmNative.upLoadNativeShow(context, hhInfo);
        
        //隐藏横幅广告布局，显示图片广告
        if (fallbackLayout.getVisibility() != View.GONE) {
        	fallbackLayout.setVisibility(View.GONE);
        }
        if (imageView.getVisibility() != View.VISIBLE) {
        	imageView.setVisibility(View.VISIBLE);
        }
    }
}
