/*
 * Turns changes of the user-visible hint into overridable hooks for showing, hiding and a one-time
 * first-show load.
 */
package com.drabelix.reader.internal.fragment;

public class LazyFragment extends BaseFragment {
	protected boolean isVisible;
	/**
	 * Starts true and is cleared after the first load.
	 */
	protected boolean isPrepared = true;

	/**
	 * Every hint change runs a hook, including a repeated true value.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (this.getUserVisibleHint()) {
			isVisible = true;
			onVisible();
		} else {
			isVisible = false;
			onHidden();
		}
	}

	// loadOnFirstShow runs only the first time the fragment becomes visible
	protected void onVisible() {
		if (isPrepared) {
			loadOnFirstShow();
			isPrepared = false;
		}
		onShown();
	}

	protected void onHidden() {
	}

	protected void loadOnFirstShow() {
	}

	protected void onShown() {
	}
}
