/*
 * Single query that decides whether the reader's advertisement view is shown.
 */
package sybelix.plus.reader.view;

/**
 * 广告是否显示的判断接口
 */
public interface AdCondition {
    boolean isVisible();
}
