/*
 * Creates one instance of each of the four ad sources up front and hands out the one that matches
 * a source code string. Lifecycle calls reach only the sources that hold SDK views: pause and
 * resume go to the HTXD source, and destroy goes to Baidu and HTXD.
 */
package com.drabelix.reader.internal.ads;

import android.content.Context;
import android.text.TextUtils;

public class AdManager {

	private Context context;
	private BaiduAdSource baiduSource;
	private TencentAdSource tencentSource;
	private LuomiAdSource luomiSource;
	private HtxdAdSource htxdSource;
	
	public AdManager(Context context) {
		this.context = context;
		
		baiduSource = new BaiduAdSource(context);
		tencentSource = new TencentAdSource(context);
		luomiSource = new LuomiAdSource(context);
		htxdSource = new HtxdAdSource(context);
	}
	
	/**
	 * Null, empty or unmatched codes all give the Tencent source; for example "28003" gives the
	 * Luomi source.
	 */
	public AdHolder getAdSource(String source) {
		return TextUtils.isEmpty(source) ? tencentSource : "28004".equals(source) 
				? baiduSource : "28001".equals(source)
				? tencentSource : "28003".equals(source) 
				? luomiSource : "28002".equals(source)
				? htxdSource : tencentSource;
	}
	
	public void pause() {
		htxdSource.pause();
	}
	
	public void resume() {
		htxdSource.resume();
	}
	
	public void destroy() {
		baiduSource.destroy();
		htxdSource.destroy();
	}
}
