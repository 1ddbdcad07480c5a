/*
 * Extends the swipe-menu list with a pull-down refresh header and an automatic "load more" footer.
 * Touch handling tracks a gesture from ACTION_DOWN onward. Once the list shows its first row and
 * the finger has passed the touch slop, the damped drag distance drives a state machine (idle,
 * pull, release, refreshing) that sets the header's top padding and flips the arrow. ACTION_UP
 * turns the release state into an onRefresh callback. The view registers itself as the
 * superclass's scroll, click and long-click listener, keeps the caller's listeners in fields and
 * forwards to them. Load-more fires from layout or scrolling when the last data row is visible,
 * and stays blocked until onLoadMoreComplete.
 */
package com.drabelix.reader.internal.widget.listview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.widget.swipemenu.SwipeMenuListView;

public class PullToRefreshSwipeListView extends SwipeMenuListView implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Header row whose top padding is driven by setHeaderPadding: negative to hide it, growing as
     * the user pulls.
     */
    private LinearLayout headerView;
    private ImageView arrowView;
    private ProgressBar progressBar;
    private TextView indicatorView;

    /**
     * Inflated once without a parent and shown only while it sits inside footerContainer.
     */
    private LinearLayout footerView;

    /**
     * Caller-supplied listeners; the overridden setters store them here because the superclass
     * slots are occupied by this view.
     */
    private AbsListView.OnScrollListener scrollListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;

    private boolean refreshEnabled = false;

    private OnRefreshListener refreshListener;

    private String pullLabel;
    private String releaseLabel;
    private String refreshingLabel;

    private RotateAnimation flipUpAnimation;
    private RotateAnimation flipDownAnimation;

    /**
     * Stays registered as the list's only added footer, so getFooterViewsCount does not change
     * when the footer is shown or hidden.
     */
    private LinearLayout footerContainer;
    private boolean hasMore = false;
    /**
     * Set when onLoadMore is sent and cleared only by onLoadMoreComplete, so repeated layouts and
     * scroll events cannot request a second load.
     */
    private boolean isLoadingMore;

    /**
     * Latches true once movement from touchDownY exceeds touchSlop; it also stops item clicks from
     * being forwarded.
     */
    private boolean hasMoved;
    /**
     * True only when the adapter is non-empty and position 0 (the header) is the first visible
     * row.
     */
    private boolean isAtTop;
    /**
     * Measured in init; a damped pull past this many pixels moves the state from pull to release.
     */
    private int headerHeight;
    private int headerPaddingTop;
    private int touchDownY;
    /**
     * Anchor for the pull distance; it follows the finger until the list reaches the top, so the
     * pull counts from that point rather than from ACTION_DOWN.
     */
    private int lastTouchY;
    private int touchSlop;
    /**
     * Last value from onScrollStateChanged; scroll-driven load-more runs only during touch scroll
     * or fling.
     */
    private int scrollState;

    private final int idleState = 1;
    private final int pullState = 2;
    private final int releaseState = 3;
    private final int refreshingState = 4;
    /**
     * Starts at 0, which matches no state, so the first setState(idleState) runs the idle branch
     * and collapses the header.
     */
    private int refreshState;

    public PullToRefreshSwipeListView(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context ctx, AttributeSet att) {
        // Must go through super: the overrides below only store the caller's listener and would
        // never attach this view.
        super.setOnScrollListener(this);
        super.setOnItemClickListener(this);
        super.setOnItemLongClickListener(this);
        refreshEnabled = false;
        hasMore = false;

        touchSlop = APUtil.getTouchSlop(ctx);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The list is passed as root only so the inflater can produce layout params; attachToRoot
        // is false because addHeaderView adds the view.
        headerView = (LinearLayout) inflater.inflate(ResourceUtil.getLayoutId(ctx, "ap_ptr_list_header"), this, false);
        arrowView = (ImageView) headerView.findViewById(ResourceUtil.getId(ctx, "ptr_arrow"));
        progressBar = (ProgressBar) headerView.findViewById(ResourceUtil.getId(ctx, "ptr_progress_bar"));
        indicatorView = (TextView) headerView.findViewById(ResourceUtil.getId(ctx, "ptr_indicator"));
        this.pullLabel = ctx.getString(ResourceUtil.getStringId(ctx, "ptr_pull_to_refresh"));
        this.releaseLabel = ctx.getString(ResourceUtil.getStringId(ctx, "ptr_release_to_refresh"));
        this.refreshingLabel = ctx.getString(ResourceUtil.getStringId(ctx, "ptr_refreshing"));
        headerView.setClickable(false);
        headerView.setFocusable(false);
        headerView.setFocusableInTouchMode(false);
        addHeaderView(headerView);

        // Measures before the first layout so headerHeight is known when setState collapses the
        // header at the end of init.
        measureView(headerView);
        headerHeight = headerView.getMeasuredHeight();
        headerPaddingTop = headerView.getPaddingTop();

        // Rotates the arrow half a turn about its centre. fillAfter keeps the final angle;
        // flipDown below undoes it.
        flipUpAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(250);
        flipUpAnimation.setFillAfter(true);

        flipDownAnimation = new RotateAnimation(-180, 0,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(250);
        flipDownAnimation.setFillAfter(true);

        // Not added here; setHasMore puts it into footerContainer on demand.
        footerView = (LinearLayout) inflater.inflate(ResourceUtil.getLayoutId(ctx, "ap_ptr_list_footer"), null);

        footerContainer = new LinearLayout(ctx);
        footerContainer.setClickable(false);
        footerContainer.setFocusable(false);
        footerContainer.setFocusableInTouchMode(false);
        addFooterView(footerContainer);

        // With refreshState still 0, this call runs the idle branch; the setState at the end of
        // init then does nothing.
        setEnableRefresh(refreshEnabled);
        setHasMore(hasMore);
        setState(idleState);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // getAdapter() here counts the header and footer rows. Example: 1 header, 10 items, 1
        // footer gives count 12 and a threshold of 12-1-1=10, the last data row.
        ListAdapter adapter = getAdapter();
        if (null != adapter && adapter.getCount() > 0
                && getLastVisiblePosition() >= adapter.getCount() - getFooterViewsCount() - 1) {
            // Loading more is skipped during a pull or refresh. Layout passes happen often, so
            // triggerLoadMore's isLoadingMore guard prevents duplicates.
            if (idleState == refreshState) {
                //底部自动拉动刷新
                triggerLoadMore();
            }
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * Also collapses the header, even in the middle of a refresh.
     */
    public void setEnableRefresh(boolean enableRefresh) {
        this.refreshEnabled = enableRefresh;
        setState(idleState);
    }

    public void onRefreshComplete() {
        setState(idleState);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public void setHasMore(boolean more) {
        this.hasMore = more;
        if (hasMore) {
            // Children are cleared first because footerView can have only one parent; adding it
            // again while attached would throw.
            footerContainer.removeAllViews();
            footerContainer.addView(footerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            footerContainer.removeAllViews();
        }
    }

    /**
     * This also hides the footer. To allow more loads, call setHasMore(true) after this method.
     */
    public void onLoadMoreComplete() {
        isLoadingMore = false;
        setHasMore(false);
    }

    private void triggerLoadMore() {
        // Without a listener, isLoadingMore stays false, so a later trigger can still fire once a
        // listener is set.
        if (hasMore && !isLoadingMore) {
            if (null != refreshListener) {
                isLoadingMore = true;
                refreshListener.onLoadMore();
            }
        }
    }

    private void setState(int state) {
        // Acts only when the state changes, so repeated moves in one state do not restart the
        // arrow animation; onPullDistance sets the padding separately on every move.
        if (refreshState != state) {
            switch (state) {
                case idleState:
                    arrowView.setVisibility(View.GONE);
                    arrowView.clearAnimation();
                    progressBar.setVisibility(View.GONE);
                    // Padding 0 becomes -headerHeight + headerPaddingTop, which pushes the header
                    // up by its full measured height.
                    setHeaderPadding(0);
                    arrowView.clearAnimation();
                    break;
                case pullState:
                    progressBar.setVisibility(View.GONE);
                    arrowView.setVisibility(View.VISIBLE);
                    arrowView.clearAnimation();
                    indicatorView.setText(pullLabel);
                    // The arrow flips back only when returning from release. Entering pull from
                    // idle shows it without animation.
                    if (releaseState == refreshState) {
                        arrowView.startAnimation(flipDownAnimation);
                    }
                    break;
                case releaseState:
                    progressBar.setVisibility(View.GONE);
                    arrowView.setVisibility(View.VISIBLE);
                    arrowView.clearAnimation();
                    indicatorView.setText(releaseLabel);
                    arrowView.startAnimation(flipUpAnimation);
                    break;
                case refreshingState:
                    arrowView.setVisibility(View.GONE);
                    arrowView.clearAnimation();
                    progressBar.setVisibility(View.VISIBLE);
                    indicatorView.setText(refreshingLabel);
                    // Gives a top padding equal to headerPaddingTop, so the header stays fully
                    // visible while the refresh runs.
                    setHeaderPadding(headerHeight);
                    break;
            }
            // Updated after the switch so each branch can still read the previous state, as the
            // pull branch does.
            refreshState = state;
        }
    }


    private void setHeaderPadding(int top) {
        // Maps a visible height to a padding. With headerHeight 80 and paddingTop 10, inputs 0, 80
        // and 120 give -70, 10 and 50.
        top = top - headerHeight + headerPaddingTop;
        headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(), headerView.getPaddingBottom());
    }

    private void onPullDistance(int distance) {
        // Example with headerHeight 80: a distance of 50 gives pull, and 100 gives release with
        // the header stretched 20px past its height.
        if (distance <= 0) {
            setState(idleState);
        } else if (distance <= headerHeight) {
            setState(pullState);
            setHeaderPadding(distance);
        } else {
            setState(releaseState);
            setHeaderPadding(distance);
        }
    }

    private void updateAtTop() {
        // A null adapter leaves isAtTop unchanged, which is why onTouchEvent resets it on
        // ACTION_DOWN.
        if (getAdapter() != null) {
            if (!getAdapter().isEmpty() && getFirstVisiblePosition() == 0) {
                isAtTop = true;
            } else {
                isAtTop = false;
            }
        }
    }

    // damps the finger movement so the header follows at 3/5 of the drag distance
    private int calculatePullOffset(int downY, int currentY) {
        // Integer division truncates toward zero: 100 px gives 60, 7 gives 4, and -7 gives -4.
        return (currentY - downY) * 3 / 5;
    }

    /**
     * Returns true when the move was consumed, which stops onTouchEvent from passing it to the
     * list. While idle, only downward drags count. In pull and release, dragging back up shrinks
     * the distance and can return to idle. Moves during a refresh are never consumed.
     */
    private boolean handlePullMove(int downY, int currentY) {
        boolean dealt = true;
        int rate = calculatePullOffset(downY, currentY);
        switch (refreshState) {
            case idleState:
                if (currentY - downY >= 0) {
                    onPullDistance(rate);
                } else {
                    dealt = false;//向上拖动不需要处理
                }
                break;
            case pullState:
                onPullDistance(rate);
                break;
            case releaseState:
                onPullDistance(rate);
                break;
            default:
                dealt = false;
                break;
        }

        return dealt;
    }

    private void onReleased() {
        // The state becomes refreshing before onRefresh, so a listener that calls
        // onRefreshComplete synchronously still ends in idle.
        if (releaseState == refreshState) {
            if (null != refreshListener) {
                setState(refreshingState);
                refreshListener.onRefresh();
            } else {
                setState(idleState);
            }
        } else if (pullState == refreshState) {
            setState(idleState);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean dealed = false;
        int eventY = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hasMoved = false;
                // Reset before updateAtTop because that method leaves the flag alone when there is
                // no adapter.
                isAtTop = false;
                touchDownY = eventY;
                lastTouchY = eventY;
                updateAtTop();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!hasMoved && Math.abs(touchDownY - eventY) > touchSlop) {
                    hasMoved = true;
                }
                if (refreshingState != refreshState && true == refreshEnabled) {
                    // While the list is not at the top, the anchor follows the finger. Distance is
                    // measured only after the first row comes into view.
                    if (!isAtTop) {
                        lastTouchY = eventY;
                    } else if (hasMoved) {
                        dealed = handlePullMove(lastTouchY, eventY);
                    }
                }
                // Re-evaluated after handling, so a change in the top-row position applies from
                // the next move.
                updateAtTop();
                break;
            case MotionEvent.ACTION_UP:
                onReleased();
                break;
        }
        // The list scrolls only when the pull did not consume the event. ACTION_DOWN and ACTION_UP
        // always reach super.
        if (!dealed) {
            dealed = super.onTouchEvent(ev);
        }
        return dealed;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The same last-data-row threshold as onLayout, here using totalItemCount, applied only
        // while the user is scrolling.
        if (SCROLL_STATE_TOUCH_SCROLL == scrollState || SCROLL_STATE_FLING == scrollState) {
            ListAdapter adapter = getAdapter();
            if (null != adapter && !adapter.isEmpty()) {
                if (view.getLastVisiblePosition() >= totalItemCount - getFooterViewsCount() - 1) {
                    if (idleState == refreshState) {
                        //底部自动拉动刷新
                        triggerLoadMore();
                    }
                }
            }
        }
        if (null != scrollListener) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Recorded before forwarding so onScroll can check it; the caller still receives every
        // change.
        this.scrollState = scrollState;
        if (null != scrollListener) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Taps that follow a drag past the slop are dropped. Header and footer rows are filtered
        // out, and the position is shifted to a data index. Example: 1 header, count 12, 1 footer
        // gives dataCount 11; positions 1 to 10 are sent as 0 to 9.
        if (!hasMoved) {
            int dataCount = getAdapter().getCount() - getFooterViewsCount();
            if (position >= getHeaderViewsCount() && position < dataCount && null != itemClickListener) {
                itemClickListener.onItemClick(adapterView, view, position - getHeaderViewsCount(), id);
            }
        }
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (!hasMoved) {
            int dataCount = getAdapter().getCount() - getFooterViewsCount();
            if (position >= getHeaderViewsCount() && position < dataCount && null != itemLongClickListener) {
                itemLongClickListener.onItemLongClick(adapterView, view, position - getHeaderViewsCount(), id);
            }
        }
        // Reports the long press as handled even when it was filtered out or no listener is set.
        return true;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
                0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * onRefresh follows a pull released past the header height and should be answered with
     * onRefreshComplete. onLoadMore follows reaching the last data row and should be answered with
     * onLoadMoreComplete.
     */
    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }
}
