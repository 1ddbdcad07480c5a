/*
 * Y-axis flip lasting 800 ms unless changed: each frame turns a camera by an angle taken from the
 * interpolated time, pushes it back in depth and rotates about the given pivot.
 */
package com.drabelix.reader.internal.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 卷动效果的动画类
 * 
 */
public class Rotate3dAnimation extends Animation {
	private final float pivotX;
	private final float pivotY;
	private final boolean reverse;
	private Camera camera;
	private OnFlipProgressListener listener; // 动画监听器

	public Rotate3dAnimation(float pivotX, float pivotY, boolean reverse) {
		this.pivotX = pivotX;
		this.pivotY = pivotY;
		this.reverse = reverse;
		setDuration(800);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The camera is created here because the framework calls initialize before any
		// applyTransformation.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		if (listener != null) {
			listener.onProgress(interpolatedTime);
		}
		final Matrix matrix = transformation.getMatrix();
		float startDegree = 0;
		float endDegree = 0;
		if (!reverse) {
			startDegree = 360;
			endDegree = 180;
		} else if (reverse) {
			startDegree = 0;
			endDegree = 180;
		}
		float degree = startDegree + interpolatedTime * (endDegree - startDegree);
		// Past the midpoint the angle drops by 180 so the face stays toward the viewer: forward at
		// t=0.75 gives 360-135=225, then 45; reverse gives 135, then -45.
		if (interpolatedTime > 0.5f) {
			degree -= 180.0f;
		}
		float centerZ = 0.5f - Math.abs(interpolatedTime - 0.5f);
		// Depth grows from 0 at both ends to 155 at t=0.5.
		float depthZ = centerZ * 310;
		camera.save();
		camera.translate(0, 0, depthZ);
		camera.rotateY(degree);
		camera.getMatrix(matrix);
		camera.restore();
		// Moving the pivot to the origin before the camera matrix and back after makes the turn
		// happen around the pivot.
		matrix.preTranslate(-pivotX, -pivotY);
		matrix.postTranslate(pivotX, pivotY);
	}

	public static interface OnFlipProgressListener {

		void onProgress(float abs);
	}
}
