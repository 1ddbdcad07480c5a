/*
 * Keeps the state machine and offset arithmetic that all page-turn animations share, leaving only
 * draw to subclasses. setDirection must set the page size first, because size() is 0 until then.
 * After that comes either startDrag, drag and fling, or startTurn, and then advance and draw once
 * per frame until the state returns to NoScrolling. Every distance, threshold and step is derived
 * from size(), which is the width or the height depending on the direction.
 */
package sybelix.plus.reader.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import sybelix.plus.reader.Page.Direction;
import sybelix.plus.reader.Page.PageIndex;

/**
 * A page-turn animation over the bitmaps of the PageBitmapCache. offset is how far the turn has
 * gone along the direction, in pixels: negative toward the next page, positive toward the
 * previous one. A drag moves it by hand (ManualScrolling); a fling or a tap then runs it to a full
 * page (AnimatedScrollingForward) or back to 0 (AnimatedScrollingBackward), a step per frame.
 */
public abstract class AnimationProvider {

	public enum ScrollState {
		NoScrolling(false), ManualScrolling(false), AnimatedScrollingForward(true), AnimatedScrollingBackward(true);

		/** Whether another frame must be drawn. */
		public final boolean redraw;

		ScrollState(boolean redraw) {
			this.redraw = redraw;
		}
	}

	protected final PageBitmapCache cache;
	protected ScrollState state = ScrollState.NoScrolling;
	protected Direction direction = Direction.horizontal;
	protected int width;
	protected int height;
	protected int startX;
	protected int startY;
	protected int offset;
	protected int targetOffset;
	protected int speed;
	/**
	 * Starts as current, meaning no turn; drag, fling and startTurn change it.
	 */
	protected PageIndex target = PageIndex.current;

	public AnimationProvider(PageBitmapCache cache) {
		this.cache = cache;
	}

	public ScrollState getScrollState() {
		return state;
	}

	public PageIndex getTargetPage() {
		return target;
	}

	public boolean isAnimating() {
		return state != ScrollState.NoScrolling;
	}

	/** True while the page follows a drag rather than running by itself. */
	public boolean isFinished() {
		return state == ScrollState.ManualScrolling;
	}

	public void setDirection(Direction direction, int width, int height) {
		this.direction = direction;
		this.width = width;
		this.height = height;
	}

	protected int size() {
		return direction == Direction.vertical ? height : width;
	}

	public void startDrag(int x, int y) {
		state = ScrollState.ManualScrolling;
		startX = x;
		startY = y;
		// Resetting offset makes a new drag start from an untouched page, even if an earlier
		// animation was cut short.
		offset = 0;
	}

	public void drag(int x, int y) {
		offset = direction == Direction.vertical ? y - startY : x - startX;
		// target follows every move, so dragging back past the start point reverses which page a
		// fling turns to.
		target = pageAt(x, y);
	}

	/** The page a drag from the start point to (x, y) turns to. */
	public PageIndex pageAt(int x, int y) {
		int moved = direction == Direction.vertical ? y - startY : x - startX;
		return moved < 0 ? PageIndex.next : moved > 0 ? PageIndex.previous : PageIndex.current;
	}

	/**
	 * Ends a drag at (x, y): past an eighth of the page it completes the turn, else it goes back.
	 * speed is the share of a page moved per frame, in percent.
	 */
	public void fling(int x, int y, int speed) {
		drag(x, y);
		this.speed = speed;
		// Example: with a width of 800, size()/8 is 100. A drag of -150 turns to the next page
		// with targetOffset -800, while a drag of -80 springs back to 0. A drag of exactly 100
		// also springs back, because the test is strict.
		if (target != PageIndex.current && Math.abs(offset) > size() / 8) {
			targetOffset = target == PageIndex.next ? -size() : size();
			state = ScrollState.AnimatedScrollingForward;
		} else {
			targetOffset = 0;
			state = ScrollState.AnimatedScrollingBackward;
		}
	}

	/** Turns to index from the start, as a tap does. */
	public void startTurn(PageIndex index, int x, int y, int speed) {
		startX = x;
		startY = y;
		offset = 0;
		target = index;
		this.speed = speed;
		// Any index other than next, current included, gets a positive target of one full page.
		targetOffset = index == PageIndex.next ? -size() : size();
		state = ScrollState.AnimatedScrollingForward;
	}

	/** One frame: moves offset toward its end, and stops there. */
	public void advance() {
		if (state == ScrollState.AnimatedScrollingForward || state == ScrollState.AnimatedScrollingBackward) {
			// Example: size 800 and speed 10 give a step of 80, so a turn from 0 to -800 takes ten
			// frames. The minimum of 1 keeps a speed of 0 from stalling the animation.
			int step = Math.max(1, size() * speed / 100);
			// Clamping to targetOffset prevents overshoot, so the equality test below always ends
			// the animation.
			offset = offset < targetOffset ? Math.min(offset + step, targetOffset) : Math.max(offset - step, targetOffset);
			if (offset == targetOffset) {
				state = ScrollState.NoScrolling;
			}
		}
	}

	/** Jumps to the end, so the next advance ends the animation. */
	public void finish() {
		// This has no visible effect during ManualScrolling, because advance only stops the
		// animated states.
		offset = targetOffset;
	}

	public void reset() {
		state = ScrollState.NoScrolling;
		offset = 0;
	}

	public abstract void draw(Canvas canvas);

	/** The page the current offset shows beside the current one. */
	protected PageIndex shownPage() {
		return offset < 0 ? PageIndex.next : offset > 0 ? PageIndex.previous : PageIndex.current;
	}

	protected void drawPage(Canvas canvas, PageIndex index, int x, int y) {
		Bitmap bitmap = cache.getBitmap(index);
		// A missing bitmap is skipped, leaving that area as it was drawn before.
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, x, y, null);
		}
	}

	/** Draws the page at a shift of d along the direction. */
	protected void drawShifted(Canvas canvas, PageIndex index, int d) {
		if (direction == Direction.vertical) {
			drawPage(canvas, index, 0, d);
		} else {
			drawPage(canvas, index, d, 0);
		}
	}
}
