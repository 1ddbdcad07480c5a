/*
 * A ScrollView with the same pull-down refresh header and four-state machine as the list version,
 * but with no load-more. All content lives in one vertical LinearLayout, the scroll view's single
 * child, with the header as its first view, and the addView overrides route client children into
 * it. The header may be dragged only while the scroll position is zero, and releasing past its
 * height calls onPTRRefresh until notifyRefreshComplete collapses it. In the layout editor the
 * setup is skipped.
 */
package com.lanlemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.ResourceUtil;

public class PTRScrollView extends ScrollView {

    /**
     * Header dragging only happens while this is true; it stays false until
     * setEnableRefresh(true).
     */
    private boolean enableRefresh = false;

    public PTRScrollView(Context context) {
        super(context);
        init(context, null);
    }

    public PTRScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private OnRefreshListener onRefreshListener;

    /**
     * Called once for each release made in the release state.
     */
    public static interface OnRefreshListener {

        public void onPTRRefresh();
    }

    private void init(Context context, AttributeSet attrs) {
        
        // In the layout editor none of the header setup runs, so childLayout stays null and added
        // views go straight to the ScrollView.
        if(!isInEditMode()) {
            
            enableRefresh = false;
            
            childLayout = new LinearLayout(context);
            childLayout.setOrientation(LinearLayout.VERTICAL);
            
            // super.addView is needed here because the overrides below would try to add
            // childLayout into itself. A ScrollView accepts only one direct child, so every later
            // view must go inside this one.
            super.addView(childLayout, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            
            // Stretches the content to at least the viewport height, so short content still fills
            // the view.
            this.setFillViewport(true);
            
            touchSlop = APUtil.getTouchSlop(context);
            
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against this view for its layout params, then added as childLayout's first
            // child, so later children appear below it.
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
        
            childLayout.addView(headerLayout);
        
            // Measured before layout so its natural height is known; otherwise the height would
            // read zero and padding could not hide the header.
            measureHeaderLayout(headerLayout);
        
            headerOriginalHeight = headerLayout.getMeasuredHeight();
        
            headerOriginalTopPadding = headerLayout.getPaddingTop();
        
            // Half-turn arrow flips over 250 ms that keep their end angle, played when the drag
            // crosses the release threshold in either direction.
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
            
            // currentStatus starts at 0, which matches no state, so this call collapses the header
            // and the next call is a no-op.
            setEnableRefresh(enableRefresh);
            
            changeStatus(STATUS_HIDDEN);
        
        }
        
    }

    private LinearLayout childLayout;
    
    /**
     * Each addView overload sends children into childLayout once it exists, keeping the ScrollView
     * at one direct child. Indexes refer to positions in childLayout, where the header sits at 0,
     * so index 0 places a view above the header.
     */
    @Override
    public void addView(View child) {
        if(null!=childLayout) {
            childLayout.addView(child);
        }else{
            super.addView(child);
        }
    }

    @Override
    public void addView(View child, int index) {
        if(null!=childLayout) {
            childLayout.addView(child,index);
        }else{
            super.addView(child,index);
        }
    }

    @Override
    public void addView(View child, int width, int height) {
        if(null!=childLayout) {
            childLayout.addView(child,width,height);
        }else{
            super.addView(child,width,height);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if(null!=childLayout) {
            childLayout.addView(child,params);
        }else{
            super.addView(child,params);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if(null!=childLayout) {
            childLayout.addView(child,index,params);
        }else{
            super.addView(child,index,params);
        }
    }

    ///////////////////////////////////////////////////public method for OnRefresh///////////////////////////////////////////////////

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * Also collapses the header, ending any drag or refresh without telling the listener.
     */
    public void setEnableRefresh(boolean enableRefresh) {
        this.enableRefresh = enableRefresh;
        changeStatus(STATUS_HIDDEN);
    }

    /**
     * Call this after onPTRRefresh's work is done; until then touch moves do not drag the header.
     */
    public void notifyRefreshComplete() {
        changeStatus(STATUS_HIDDEN);
    }
    
    private void changeStatus(int status) {
        // Calls with the current status do nothing, so moves within one state do not restart the
        // arrow animation.
        if (currentStatus != status) {
            switch (status) {
                case STATUS_PULL_TO_REFRESH:
                    headerProgressBar.setVisibility(View.GONE);
                    headerArrow.setVisibility(View.VISIBLE);
                    headerArrow.clearAnimation();
                    headerIndicator.setText(headerStringPullToRefresh);
                    // The arrow flips back only when leaving the release state.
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
                    // Pins the header at full height during a refresh; the hidden case below
                    // pushes it out by its full height.
                    applyHeaderPadding(headerOriginalHeight);
                    break;

                case STATUS_HIDDEN:
                    headerArrow.setVisibility(View.GONE);
                    headerArrow.clearAnimation();
                    headerProgressBar.setVisibility(View.GONE);
                    applyHeaderPadding(0);
                    headerArrow.clearAnimation();
                    break;
            }
            currentStatus = status;
        }
    }

    /**
     * Maps a visible height to top padding. Example with height 120 and original padding 10: 0
     * gives -110 (hidden), 60 gives -50, 120 gives 10, and 150 gives 40.
     */
    private void applyHeaderPadding(int top) {
        int pad = top - headerOriginalHeight + headerOriginalTopPadding;
        headerLayout.setPadding(headerLayout.getPaddingLeft(), pad, headerLayout.getPaddingRight(),
                headerLayout.getPaddingBottom());
    }

    /**
     * Picks the state from the damped drag against the header height, then sets padding so the
     * header tracks the finger; a value of 0 or less collapses it.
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
     * The header may be dragged only while the view is scrolled to the very top.
     */
    private void updateHeaderStatus() {
        if (getScrollY()==0) {
            hasReachedTop = true;
        } else {
            hasReachedTop = false;
        }
    }

    /**
     * Three fifths of the finger travel, truncated toward zero: 100 px gives 60.
     */
    private int computeDistance(int lastY, int currentY) {
        return (currentY - lastY) * 3 / 5;
    }

    /**
     * Returns true when the move resized the header, so the scroll view does not scroll for it.
     * While the header is hidden, upward moves are left to the ScrollView; once it shows, moves in
     * either direction resize it.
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
     * On up or cancel, the release state refreshes if a listener is set and otherwise collapses,
     * the pull state collapses, and refreshing stays until notifyRefreshComplete.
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

            // New gesture: clears the move flag and takes the down point as the drag baseline.
            case MotionEvent.ACTION_DOWN:
                hasMoved = false;
                hasReachedTop = false;
                downY = currentY;
                lastY = currentY;
                updateHeaderStatus();
                break;

            case MotionEvent.ACTION_MOVE:
                // Travel beyond touchSlop from the down point marks the gesture as a move until
                // the next down; the header drags only after that.
                if (!hasMoved) {
                    if (Math.abs(downY - currentY) > touchSlop) {
                        hasMoved = true;
                    }
                }
                if (STATUS_REFRESH != currentStatus) {
                    if (enableRefresh) {
                        // Until the top is reached, the baseline follows the finger, so the pull
                        // counts from where scrolling reached zero.
                        if (!hasReachedTop) {
                            lastY = currentY;
                        } else  {
                            if(hasMoved) {
                                ret = trackMotion(lastY, currentY);
                            }
                        }
                    }
                }
                // Checked after handling, so reaching the top takes effect on the next move event.
                updateHeaderStatus();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onRelease();
                break;
        }

        // A consumed move skips ScrollView scrolling; every other event gets normal handling.
        return ret ? ret : super.onTouchEvent(event);
    }

    ///////////////////////////////////////////////////private items for header///////////////////////////////////////////////////

    private final int STATUS_HIDDEN = 1;

    private final int STATUS_PULL_TO_REFRESH = 2;

    private final int STATUS_RELEASE_TO_REFRESH = 3;

    private final int STATUS_REFRESH = 4;

    /**
     * Starts at 0, which is none of the four states.
     */
    private int currentStatus;

    private LinearLayout headerLayout;

    private ImageView headerArrow;

    private ProgressBar headerProgressBar;

    private TextView headerIndicator;

    private String headerStringPullToRefresh;

    private String headerStringReleaseToRefresh;

    private String headerStringRefreshing;

    private RotateAnimation flipAnimation;

    private RotateAnimation reverseFlipAnimation;

    private int headerOriginalHeight;

    private int headerOriginalTopPadding;

    private int touchSlop;

    private int downY;

    /**
     * Drag baseline: the down point, then the finger position on each move made before the top was
     * reached.
     */
    private int lastY;

    private boolean hasReachedTop;

    private boolean hasMoved;

    /**
     * Measures before layout. A zero parent spec leaves the width unconstrained, and the height is
     * exact for a fixed positive layout height and otherwise wrap-content.
     */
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
