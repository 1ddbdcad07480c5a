/*
 * Serializable record of one image's paths and id, plus a selection flag that starts false.
 */
package com.drabelix.reader.internal.widget.picselect;

import java.io.Serializable;

public class ImageItem implements Serializable {

	/** 图片路径 */
	public String imagePath;

    /** 缩略图路径 */
	public String thumbnailPath;

	/** 图片ID */
	public String imageId;

    public boolean isSelected = false;
}
