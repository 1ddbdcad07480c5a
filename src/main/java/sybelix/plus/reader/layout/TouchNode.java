/*
 * Builds a tree of rectangles positioned by offsets from their parent and reports a click to a
 * node's listener. A click counts when a press goes down and comes up without moving touchSlop
 * pixels. Each event is handled by this node first and then forwarded to the child chosen at
 * ACTION_DOWN. That child therefore receives the same down, move and up sequence and tracks its
 * own press state.
 */
package sybelix.plus.reader.layout;

import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class TouchNode {

	public interface ItemClickListener {
		void onClick(TouchNode node);
	}

	protected Rect bounds = new Rect();
	protected Rect childBounds = new Rect();

	protected int offsetY;
	protected int offsetX;
	protected int height;
	protected int width;

	protected boolean selected;
	protected boolean pressed;
	protected int downX;
	protected int downY;

	protected TouchNode parent;

	protected List<TouchNode> children = new ArrayList<>();

	protected int touchSlop = 10;
	protected TouchNode touchedChild;
	protected ItemClickListener listener;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean dispatchTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		boolean handled = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			downX = x;
			downY = y;
			touchedChild = null;
			if (getChildCount() > 0) {
				touchedChild = findChildAt(x, y);
			}
			handled = isPointInside(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!pressed) {
				break;
			}
			// Down at (100,100), then a move to (105,108): both differences are under 10 and the
			// press holds; a move to (112,100) gives 12, which cancels it and resets the reference
			// point.
			int xDiffenence = x - downX;
			int yDiffenence = y - downY;
			// leaving the slop area cancels the pending click
			if ((Math.abs(xDiffenence) >= touchSlop)
					|| (Math.abs(yDiffenence) >= touchSlop)) {
				pressed = false;

				downX = x;
				downY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!pressed) {
				break;
			}
			// This node's listener fires only when no child was hit or the hit child has no
			// listener, so a child with a listener takes the click instead.
			if (touchedChild == null || touchedChild.listener == null) {
				if (listener != null) {
					listener.onClick(this);
				}
			}
			break;
		}

		// Forwarding follows this node's own handling for every action.
		if (touchedChild != null) {
			touchedChild.dispatchTouchEvent(event);
		}
		// Only ACTION_DOWN inside bounds returns true; MOVE and UP always return false.
		return handled;
	}

	public int getChildCount() {
		return children.size();
	}

	public TouchNode getChild(int index) {
		return index < children.size() ? children.get(index) : null;
	}

	public TouchNode findChildAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			TouchNode child = getChild(i);
			// Child rectangles are built in absolute coordinates, and where children overlap the
			// first one in list order wins.
			childBounds.set(0, 0, child.getWidth(), child.getHeight());
			childBounds.offset(child.getAbsoluteX(), child.getAbsoluteY());

			if (childBounds.contains(x, y)) {
				return child;
			}
		}
		return null;
	}

	public boolean isPointInside(int x, int y) {
		return bounds.contains(x, y);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public int getAbsoluteX() {
		// Sums offsets up the parent chain: offsetX 20 under a parent at 50 whose own parent is
		// null gives 70.
		return parent != null ? offsetX + parent.getAbsoluteX() : offsetX;
	}

	public int getAbsoluteY() {
		return parent != null ? offsetY + parent.getAbsoluteY() : offsetY;
	}
}
