/*
 * A single-method callback; implementations show or hide the ad view.
 */
package sybelix.plus.reader.view;

/**
 * Told whether the in-page ad view is shown.
 */
public interface FlowAdCallback {
	void setVisible(boolean visible);
}
