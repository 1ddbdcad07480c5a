/*
 * Pool of spare views: recycle stores a view once, ignoring null and duplicates, and obtain hands
 * back the oldest stored view, or null when the pool is empty.
 */
package com.drabelix.reader.internal.widget;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个简单的view管理
 *
 */
public class ViewRecycler {

	private List<View> views;

	public ViewRecycler() {
		views = new ArrayList<View>();
	}

	public void clear(){
		views.clear();
	}
	public void recycle(View entry) {
		if (entry != null) {
			if (!views.contains(entry)) {
				views.add(entry);
			}
		}
	}

	public View obtain() {
		if(views.size() <= 0){
			return null;
		}
		return views.remove(0);
	}

	public List<View> getViews() {
		return views;
	}

}
