/*
 * A ListView that adds a pull-down header for refreshing and a footer slot for loading more rows.
 * Touch moves drive a four-state machine (hidden, pull, release, refreshing), and that state sets
 * the header's top padding, arrow animation and text. Releasing in the release state calls
 * onPTRRefresh, and the client ends the refresh with notifyRefreshComplete. The list registers
 * itself as its own scroll, click and long-click listener, so client listeners set through the
 * overridden setters are stored and called from here, with click positions shifted past the
 * header. Reaching the last data row during layout or an active scroll calls onPTRMore once per
 * notifyMoreComplete.
 */
package com.lanlemex.widget;

import android.annotation.TargetApi;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;

public class PTRListView extends ListView implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Header dragging only happens while this is true. It stays false until
     * setEnableRefresh(true), and loading more does not depend on it.
     */
    private boolean enableRefresh = false;

    /**
     * These client listeners are never registered with the superclass; they are reached only by
     * forwarding from this class's own callbacks below.
     */
    private OnScrollListener onScrollListener;

    private OnItemClickListener onItemClickListener;

    private OnItemLongClickListener onItemLongClickListener;

    /**
     * While false, the footer slot is empty and reportMoreEvent does nothing.
     */
    private boolean hasMore = false;

    public PTRListView(Context context) {
        super(context);
        init(context, null);
    }

    public PTRListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private OnRefreshListener onRefreshListener;

    /**
     * onPTRRefresh fires once for each release made in the release state. onPTRMore fires only
     * while hasMore is true, and at most once between notifyMoreComplete calls.
     */
    public static interface OnRefreshListener {

        public void onPTRRefresh();

        public void onPTRMore();
    }

    private void init(Context context, AttributeSet attrs) {
        
        // Registering with the superclass directly bypasses the overridden setters, which only
        // record client listeners. Without these calls, scroll-driven load-more and click
        // filtering would never run.
        super.setOnScrollListener(this);
        super.setOnItemClickListener(this);
        super.setOnItemLongClickListener(this);
        
        enableRefresh = false;
        hasMore = false;

        // Minimum finger travel from the down point before a gesture counts as a move; it sets
        // hasMoved.
        touchSlop = APUtil.getTouchSlop(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is inflated against this list for its layout params but not attached; it is
        // added as a header view below. Its child views and strings must be assigned before
        // changeStatus first runs, because changeStatus touches them.
        headerLayout = (LinearLayout) inflater.inflate(ResourceUtil.getLayoutId(context, "ap_ptr_list_header"), this,
                false);
        headerArrow = (ImageView) headerLayout.findViewById(ResourceUtil.getId(context, "ptr_arrow"));
        headerProgressBar = (ProgressBar) headerLayout.findViewById(ResourceUtil.getId(context, "ptr_progress_bar"));
        headerIndicator = (TextView) headerLayout.findViewById(ResourceUtil.getId(context, "ptr_indicator"));
        headerStringPullToRefresh = context.getString(ResourceUtil.getStringId(context, "ptr_pull_to_refresh"));
        headerStringReleaseToRefresh = context.getString(ResourceUtil.getStringId(context, "ptr_release_to_refresh"));
        headerStringRefreshing = context.getString(ResourceUtil.getStringId(context, "ptr_refreshing"));

        headerLayout.setClickable(false);
        headerLayout.setFocusable(false);
        headerLayout.setFocusableInTouchMode(false);

        super.addHeaderView(headerLayout);

        // Measures the header before any layout pass so its natural height is known. Without this,
        // getMeasuredHeight would still be zero and padding could never hide the header.
        measureHeaderLayout(headerLayout);

        // The header is shown and hidden only through its top padding, computed relative to this
        // height in applyHeaderPadding.
        headerOriginalHeight = headerLayout.getMeasuredHeight();

        headerOriginalTopPadding = headerLayout.getPaddingTop();

        // Turns the arrow half a turn over 250 ms and keeps the end angle; it plays when the drag
        // passes the release threshold, and reverseFlipAnimation undoes it.
        flipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        flipAnimation.setInterpolator(new LinearInterpolator());
        flipAnimation.setDuration(250);
        flipAnimation.setFillAfter(true);

        reverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        reverseFlipAnimation.setInterpolator(new LinearInterpolator());
        reverseFlipAnimation.setDuration(250);
        reverseFlipAnimation.setFillAfter(true);

        // The visible footer content is swapped in and out of a permanent wrapper, so the list's
        // footer count stays one whether or not more rows exist.
        footerLayout = (LinearLayout) inflater.inflate(ResourceUtil.getLayoutId(context, "ap_ptr_list_footer"), null);
        
        realFooterLayout = new LinearLayout(context);

        realFooterLayout.setClickable(false);
        realFooterLayout.setFocusable(false);
        realFooterLayout.setFocusableInTouchMode(false);

        super.addFooterView(realFooterLayout);
        
        // currentStatus starts at 0, which matches no state, so this first
        // changeStatus(STATUS_HIDDEN) always runs and collapses the header; the call after it is a
        // no-op.
        setEnableRefresh(enableRefresh);
        setHasMore(hasMore);
        
        changeStatus(STATUS_HIDDEN);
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
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        ListAdapter adapter = this.getAdapter();

        if(null!=adapter) {
            // Once header and footer views are added, the adapter returned is the wrapping one, so
            // its count includes them. Example: 1 header, 10 rows and 1 footer give a count of 12,
            // so the last data row is at 12 - 1 - 1 = 10. Checking after layout also catches a
            // first page too short to scroll, where onScroll never sees an active scroll state.
            boolean canReportMore = adapter.getCount() > 0 ? 
                    getLastVisiblePosition() >= (adapter.getCount() - getFooterViewsCount() - 1) : false;
            // More rows are requested only when no header drag or refresh is under way.
            if(canReportMore && STATUS_HIDDEN==currentStatus) {
                reportMoreEvent();
            }
        }
    }
    
    ///////////////////////////////////////////////////public method for OnRefresh///////////////////////////////////////////////////

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * Also collapses the header, cancelling any drag or refresh in progress without telling the
     * refresh listener.
     */
    public void setEnableRefresh(boolean enableRefresh) {
        this.enableRefresh = enableRefresh;
        changeStatus(STATUS_HIDDEN);
    }

    /**
     * Call this after onPTRRefresh's work is done. Until then the status stays STATUS_REFRESH and
     * touch moves do not drag the header.
     */
    public void notifyRefreshComplete() {
        changeStatus(STATUS_HIDDEN);
    }

    @TargetApi(8)
    public void setHasMore(boolean hasMore) {
        // Removing first keeps footerLayout from being added twice, since a view that already has
        // a parent cannot be added again.
        this.hasMore = hasMore;
        if(this.hasMore) {
            realFooterLayout.removeAllViews();
            realFooterLayout.addView(footerLayout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }else{
            realFooterLayout.removeAllViews();
        }
    }

    /**
     * Clears the one-shot guard and also hides the footer. A client with further pages must call
     * setHasMore(true) after this call, not before; otherwise the footer stays empty and onPTRMore
     * never fires again.
     */
    public void notifyMoreComplete() {
        reportedMore = false;
        this.setHasMore(false);
    }

    /**
     * Layout and scroll may call this many times while the last row is visible; reportedMore
     * limits it to one call per load.
     */
    private void reportMoreEvent() {
        if (hasMore && !reportedMore && onRefreshListener != null) {
            reportedMore = true;
            onRefreshListener.onPTRMore();
        }
    }
    
    ///////////////////////////////////////////////////private method for header refresh///////////////////////////////////////////////////

    private void changeStatus(int status) {
        // Calls with the current status do nothing, so repeated moves within one state do not
        // restart the arrow animation or reset the text.
        if (currentStatus != status) {
            switch (status) {
                case STATUS_PULL_TO_REFRESH:
                    headerProgressBar.setVisibility(View.GONE);
                    headerArrow.setVisibility(View.VISIBLE);
                    headerArrow.clearAnimation();
                    headerIndicator.setText(headerStringPullToRefresh);
                    // The arrow flips back only when coming down from the release state; coming
                    // from hidden, it is already upright.
                    if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
                        headerArrow.startAnimation(reverseFlipAnimation);
                    }
                    break;

                case STATUS_RELEASE_TO_REFRESH:
                    headerProgressBar.setVisibility(View.GONE);
                    headerArrow.setVisibility(View.VISIBLE);
                    headerArrow.clearAnimation();
                    headerIndicator.setText(headerStringReleaseToRefresh);
                    headerArrow.startAnimation(flipAnimation);
                    break;

                case STATUS_REFRESH:
                    headerArrow.setVisibility(View.GONE);
                    headerArrow.clearAnimation();
                    headerProgressBar.setVisibility(View.VISIBLE);
                    headerIndicator.setText(headerStringRefreshing);
                    // Pins the header at its full natural height while the refresh runs.
                    applyHeaderPadding(headerOriginalHeight);
                    break;

                case STATUS_HIDDEN:
                    headerArrow.setVisibility(View.GONE);
                    headerArrow.clearAnimation();
                    headerProgressBar.setVisibility(View.GONE);
                    // The padding becomes the original top padding minus the full height, which
                    // pushes the header out of view.
                    applyHeaderPadding(0);
                    headerArrow.clearAnimation();
                    break;
            }
            currentStatus = status;
        }
    }

    /**
     * Maps a visible height to top padding: 0 hides the header, its full height restores the
     * original padding, and larger values add space above it. Example with height 120 and original
     * padding 10: 0 gives -110, 60 gives -50, 120 gives 10, and 150 gives 40.
     */
    private void applyHeaderPadding(int top) {
        int pad = top - headerOriginalHeight + headerOriginalTopPadding;
        headerLayout.setPadding(headerLayout.getPaddingLeft(), pad, headerLayout.getPaddingRight(),
                headerLayout.getPaddingBottom());
    }

    /**
     * Chooses the state from the damped drag distance measured against the header height, then
     * sets padding so the header follows the finger. Example with height 120: vSpan 90 gives
     * pull-to-refresh with 90 px showing, 150 gives release-to-refresh, and 0 or less collapses
     * the header, where changeStatus sets the padding itself.
     */
    private void adjustHeaderPadding(int vSpan) {
        if (vSpan <= 0) {
            changeStatus(STATUS_HIDDEN);
        } else {
            if (vSpan <= headerOriginalHeight) {
                changeStatus(STATUS_PULL_TO_REFRESH);
                applyHeaderPadding(vSpan);
            } else {
                changeStatus(STATUS_RELEASE_TO_REFRESH);
                applyHeaderPadding(vSpan);
            }
        }
    }

    /**
     * The header may be dragged only while the first row is visible. With a null adapter the flag
     * keeps its previous value, and with an empty adapter it is false.
     */
    private void updateHeaderStatus() {
        if (null != getAdapter()) {
            if (!getAdapter().isEmpty() && getFirstVisiblePosition() == 0) {
                hasReachedTop = true;
            } else {
                hasReachedTop = false;
            }
        }
    }

    /**
     * Damps finger travel to three fifths, truncating toward zero: 100 px moves the header 60 px,
     * and 4 px moves it 2.
     */
    private int computeDistance(int lastY, int currentY) {
        return (currentY - lastY) * 3 / 5;
    }

    /**
     * Returns true when the move was used for the header, so onTouchEvent skips the list's own
     * scrolling. vSpan is measured from lastY, the point where the list reached the top, not from
     * the previous event. While the header is hidden, an upward move is left to the list; once the
     * header is out, moves in either direction resize it.
     */
    private boolean trackMotion(int lastY, int currentY) {

        boolean ret = true;

        int vSpan = computeDistance(lastY, currentY);
        switch (currentStatus) {
            case STATUS_HIDDEN:
                int indicatorDelta = currentY - lastY;
                if (indicatorDelta >= 0) {
                    adjustHeaderPadding(vSpan);
                } else {
                    ret = false;
                }
                break;

            case STATUS_PULL_TO_REFRESH:
                adjustHeaderPadding(vSpan);
                break;

            case STATUS_RELEASE_TO_REFRESH:
                adjustHeaderPadding(vSpan);
                break;

            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Runs on up or cancel. The release state starts a refresh if a listener exists and otherwise
     * collapses; the pull state collapses; the refreshing state is kept until
     * notifyRefreshComplete, and hidden stays hidden.
     */
    private void onRelease() {
        if (STATUS_RELEASE_TO_REFRESH == currentStatus) {
            if (null != onRefreshListener) {
                changeStatus(STATUS_REFRESH);
                onRefreshListener.onPTRRefresh();
            } else {
                changeStatus(STATUS_HIDDEN);
            }
        } else {
            if (STATUS_PULL_TO_REFRESH == currentStatus) {
                changeStatus(STATUS_HIDDEN);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean ret = false;

        int currentY = (int) event.getY();

        switch (event.getAction()) {

            // Starts a new gesture: hasMoved is cleared so a tap can still click, and the down
            // point becomes the first drag baseline.
            case MotionEvent.ACTION_DOWN:
                hasMoved = false;
                hasReachedTop = false;
                downY = currentY;
                lastY = currentY;
                updateHeaderStatus();
                break;

            case MotionEvent.ACTION_MOVE:
                // Once travel from the down point exceeds touchSlop, the gesture stays a move
                // until the next down, which also blocks item clicks and long clicks.
                if (!hasMoved) {
                    if (Math.abs(downY - currentY) > touchSlop) {
                        hasMoved = true;
                    }
                }
                if (STATUS_REFRESH != currentStatus) {
                    if (enableRefresh) {
                        // While the list is not at the top, the baseline follows the finger, so
                        // the pull length counts only from where the top was reached.
                        if (!hasReachedTop) {
                            lastY = currentY;
                        } else  {
                            if(hasMoved) {
                                ret = trackMotion(lastY, currentY);
                            }
                        }
                    }
                }
                // Rechecked after handling, so a move that brings row 0 into view takes effect
                // from the next event. While the header shows, row 0 stays visible and the flag
                // stays true.
                updateHeaderStatus();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onRelease();
                break;
        }

        // When the header consumed the move, the list does not scroll. Every other event,
        // including down and up, gets normal ListView handling.
        return ret ? ret : super.onTouchEvent(event);
    }

    ///////////////////////////////////////////////////override for list///////////////////////////////////////////////////

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        this.onScrollListener = l;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Values 1 and 2 are AbsListView's touch-scroll and fling states, so no request is made
        // here while idle.
        if(1==scrollState||2==scrollState) {
            if (null != getAdapter() && !getAdapter().isEmpty()) {
                // totalItemCount includes header and footer views, so the right side is the last
                // data row's position, as in onLayout.
                if (view.getLastVisiblePosition() >= (totalItemCount - getFooterViewsCount() - 1)
                        && STATUS_HIDDEN==currentStatus) {
                    reportMoreEvent();
                }
            }
        }
        if (null != onScrollListener) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Last value reported to onScrollStateChanged; onScroll uses it to gate load-more.
     */
    private int scrollState;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (null != onScrollListener) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Suppresses a click that ends a drag. Only data rows pass, with the header count
        // subtracted so the client gets an adapter position: with one header, list position 1
        // becomes 0, and the footer wrapper's position is dropped.
        if (!hasMoved) {
            int totalCount = getAdapter().getCount();
            int footerCount = getFooterViewsCount();
            if (position >= getHeaderViewsCount() && position < totalCount - footerCount) {
                if (null != onItemClickListener) {
                    onItemClickListener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
                }
            }
        }
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!hasMoved) {
            int totalCount = getAdapter().getCount();
            int footerCount = getFooterViewsCount();
            if (position >= getHeaderViewsCount() && position < totalCount - footerCount) {
                if (null != onItemLongClickListener) {
                    onItemLongClickListener.onItemLongClick(parent, view, position-getHeaderViewsCount(), id);
                }
            }
        }
        // Always reports the long press as handled, even when it was filtered out or no listener
        // is set.
        return true;
    }

    ///////////////////////////////////////////////////private items of header///////////////////////////////////////////////////

    private final int STATUS_HIDDEN = 1;

    private final int STATUS_PULL_TO_REFRESH = 2;

    private final int STATUS_RELEASE_TO_REFRESH = 3;

    private final int STATUS_REFRESH = 4;

    /**
     * Starts at 0, which is none of the four states, so the first changeStatus call always
     * applies.
     */
    private int currentStatus;

    private LinearLayout headerLayout;

    /**
     * Permanent footer view; it holds footerLayout only while hasMore is true.
     */
    private LinearLayout realFooterLayout;
    
    private LinearLayout footerLayout;

    private ImageView headerArrow;

    private ProgressBar headerProgressBar;

    private TextView headerIndicator;

    private String headerStringPullToRefresh;

    private String headerStringReleaseToRefresh;

    private String headerStringRefreshing;

    private RotateAnimation flipAnimation;

    private RotateAnimation reverseFlipAnimation;

    /**
     * Natural header height from measureHeaderLayout. It is both the threshold between pull and
     * release and the amount of padding that hides the header.
     */
    private int headerOriginalHeight;

    private int headerOriginalTopPadding;

    private int touchSlop;

    private int downY;

    /**
     * Drag baseline: the down point, then the finger position on each move made before the list
     * reached the top.
     */
    private int lastY;

    private boolean hasReachedTop;

    /**
     * Set once a gesture travels beyond touchSlop; onItemClick and onItemLongClick read it.
     */
    private boolean hasMoved;

    /**
     * One-shot guard for onPTRMore, cleared only by notifyMoreComplete.
     */
    private boolean reportedMore;

    /**
     * Measures a view before layout. A parent spec of 0 is UNSPECIFIED with size 0, so this list
     * does not constrain the width; the height is exact for a fixed positive layout height and
     * otherwise unspecified, which yields the wrap-content height.
     */
    @TargetApi(8)
    private void measureHeaderLayout(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

}
