/*
 * Wraps a PoiInfo with a selected flag. Nothing here keeps only one entry selected, so a caller
 * clears the others itself.
 */
package com.drabelix.reader.internal.entity;

import com.baidu.mapapi.search.core.PoiInfo;

/**
 * A place of the address list, and whether the user picked it.
 */
public class MyPoiInfo {
	private PoiInfo poiInfo;
	private boolean selected;

	public PoiInfo getPoiInfo() {
		return poiInfo;
	}

	public void setPoiInfo(PoiInfo poiInfo) {
		this.poiInfo = poiInfo;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
