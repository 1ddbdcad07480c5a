/*
 * A single-method callback that receives the view whose turning stopped.
 */
package sybelix.plus.reader.view;

/**
 * Told when continuous page turning stops at the last page.
 */
public interface PageActionCallback {
	void onFlipEnd(TextPageView view);
}
