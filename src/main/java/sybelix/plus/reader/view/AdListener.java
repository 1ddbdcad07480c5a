/*
 * Callback run after a page turn, with a flag saying whether the page changed.
 */
package sybelix.plus.reader.view;

public interface AdListener {
    void onPageTurned(boolean isChanged);
}
