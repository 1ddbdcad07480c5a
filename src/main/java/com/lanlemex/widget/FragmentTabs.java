/*
 * setup() must be called before setCurrentTabByTag, and addTab only records a class and arguments
 * per tag. Switching hides every other tab's visible fragment and shows or creates the wanted one
 * in a single transaction; fragments are found again through the FragmentManager by tag, so
 * currentTag only guards against repeating a switch.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows one fragment of several, by tag, in a container: each tab's fragment is made on its first
 * showing, and later only hidden and shown again, so it keeps its view and state.
 */
public class FragmentTabs extends FrameLayout {

	private Context context;
	private FragmentManager fragmentManager;
	private int containerId;
	private final Map<String, TabSpec> tabs = new LinkedHashMap<String, TabSpec>();
	private String currentTag;

	private static class TabSpec {
		final Class<?> clss;
		final Bundle args;

		TabSpec(Class<?> clss, Bundle args) {
			this.clss = clss;
			this.args = args;
		}
	}

	public FragmentTabs(Context context) {
		super(context);
	}

	public FragmentTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		this.context = context;
		this.fragmentManager = manager;
		this.containerId = containerId;
	}

	public void addTab(String tag, Class<?> clss, Bundle args) {
		tabs.put(tag, new TabSpec(clss, args));
	}

	public void setCurrentTabByTag(String tag) {
		TabSpec spec = tabs.get(tag);
		// An unknown tag or the tab already shown does nothing.
		if (spec == null || tag.equals(currentTag)) {
			return;
		}
		FragmentTransaction ft = fragmentManager.beginTransaction();
		for (String other : tabs.keySet()) {
			Fragment f = fragmentManager.findFragmentByTag(other);
			if (f != null && !other.equals(tag) && !f.isHidden()) {
				ft.hide(f);
			}
		}
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			// Created through Fragment.instantiate, which needs a public no-argument constructor
			// and hands args over as the fragment's arguments.
			fragment = Fragment.instantiate(context, spec.clss.getName(), spec.args);
			ft.add(containerId, fragment, tag);
		} else {
			ft.show(fragment);
		}
		// Commits at once, so the next switch finds the added fragment by tag; allowing state loss
		// lets it run after state is saved.
		ft.commitNowAllowingStateLoss();
		currentTag = tag;
	}
}
