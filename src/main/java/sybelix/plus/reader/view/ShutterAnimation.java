/*
 * Replaces the offset state machine with its own line position. startShutter sets where the line
 * starts and ends, advance moves it down, and draw shows the next page above the line and the
 * current page below it. shutterY and endY are measured in pixels from the top of the page.
 */
package sybelix.plus.reader.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import sybelix.plus.reader.Page.PageIndex;

/**
 * Auto-reading: a line moves down the page at a set speed and the next page shows above it. A
 * speed of 0 holds the line where it is until a speed is set again.
 */
public class ShutterAnimation extends AnimationProvider {
	private final Paint line = new Paint();
	private int shutterY;
	private int endY;

	public ShutterAnimation(PageBitmapCache cache) {
		super(cache);
		line.setColor(Color.GRAY);
	}

	/**
	 * Runs the line from fromY + offset to toY. speed is the auto-read speed, one unit moving the
	 * line a six-thousandth of the page a frame.
	 */
	public void startShutter(int fromY, int toY, int offset, int speed) {
		target = PageIndex.next;
		shutterY = fromY + offset;
		endY = toY;
		setProgress(speed);
	}

	/** Sets the speed; 0 holds the line. */
	public void setProgress(int speed) {
		this.speed = speed;
		// Here ManualScrolling means paused: advance ignores that state, so the line stays where
		// it is.
		state = speed > 0 ? ScrollState.AnimatedScrollingForward : ScrollState.ManualScrolling;
	}

	/** The speed, with which the next page's run starts where this one ended. */
	public int getShutterOffset() {
		return speed;
	}

	@Override
	public void advance() {
		if (state == ScrollState.AnimatedScrollingForward) {
			shutterY = Math.min(endY, shutterY + Math.max(1, height * speed / 6000));
			if (shutterY >= endY) {
				state = ScrollState.NoScrolling;
			}
		}
	}

	@Override
	public void finish() {
		shutterY = endY;
	}

	@Override
	public void draw(Canvas canvas) {
		drawPage(canvas, PageIndex.current, 0, 0);
		canvas.save();
		canvas.clipRect(0, 0, width, shutterY);
		drawPage(canvas, PageIndex.next, 0, 0);
		canvas.restore();
		canvas.drawLine(0, shutterY, width, shutterY, line);
	}
}
