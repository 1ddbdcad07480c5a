/*
 * Android view that shows reader pages from a PageBitmapCache and animates turns through an
 * AnimationProvider chosen by animation type. Touches flow from onTouchEvent to handleTouch. From
 * there they are either forwarded to the page model or turned into taps, drags and releases that
 * start animations. onDraw then draws the current page or advances the animation, and once the
 * animation ends it commits the new page and shifts the cache. A separate shutter auto-turn mode,
 * driven by startPageTurn, updateTurn, finishTurn and cancelTurn, sets the animating flag so the
 * shutter provider is used whatever type is configured. setPageContext must run before the view is
 * sized, drawn or touched, because those paths use the context and its cache.
 */
package sybelix.plus.reader.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanlemex.util.LogUtil;
import com.drabelix.reader.internal.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import sybelix.plus.reader.Page;
import sybelix.plus.reader.Page.Animation;
import sybelix.plus.reader.Page.Direction;
import sybelix.plus.reader.Page.PageIndex;
import sybelix.plus.reader.PageEvent;

public class TextPageView extends View implements PageViewHost{

    private final Paint paint = new Paint();

    /**
     * Type the cached animationProvider was built for; selectAnimation compares against it to
     * decide whether to rebuild, and onSingleTap reads it to choose a curl animation over a plain
     * flip.
     */
    private Page.Animation animation;
    private AnimationProvider animationProvider;
    /**
     * True while the shutter auto-turn runs: getAnimationProvider then yields the shutter
     * provider, ads stay hidden, and touch down or cancel skip settleTurn.
     */
    private boolean animating;
    private PageEvent pageContext;
    private PageBitmapCache bitmapCache;

    /**
     * Refreshed from the page context on every onDraw, so handleTouch returns false until the
     * first draw finds a model.
     */
    private PageModel pageModel;

    /**
     * Told by drawTurn when the shutter turn cannot continue; cleared by cancelTurn.
     */
    private PageActionCallback flipEndListener;

    /**
     * Receive integer codes from notifyListeners: 4 on touch down, 5 or 6 when no next or previous
     * page exists, 1 for a middle tap, and 7 after each static draw.
     */
    private List<Page.PageListener> pageListeners = new ArrayList<Page.PageListener>();
    private Context context;

    public TextPageView(Context context) {
        super(context);
        this.context = context;
        init();

    }

    public TextPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public TextPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private View adView;
    private AdCondition adVisibility;

    private View flowAdView;
    private AdCondition flowAdVisibility;
    /**
     * When true, a tap anywhere outside the middle zone turns to the next page.
     */
    private boolean nextOnFullScreenClick;

    private AdListener adInterface;
    private FlowAdCallback flowAdInterface;

    public void setAdInterface(AdListener adInterface) {
        this.adInterface = adInterface;
    }

    public void setFlowAdInterface(FlowAdCallback flowAdInterface) {
        this.flowAdInterface = flowAdInterface;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void init() {
        setFocusableInTouchMode(true);
        setDrawingCacheEnabled(false);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop(); // 参考getScaledTouchSlop的文档注释
        nextOnFullScreenClick = false;
    }

    public void setAdView(View adView, AdCondition adVisibility) {
        this.adView = adView;
        this.adVisibility = adVisibility;
    }

    public void setFlowAdView(View adView, AdCondition adVisibility) {
        this.flowAdView = adView;
        this.flowAdVisibility = adVisibility;
    }

    public void setIsNextPageOnClickFullScreen(boolean nextPageOnClickFullScreen) {
        nextOnFullScreenClick = nextPageOnClickFullScreen;
    }

    /**
     * Returns false when there is no next page. The current provider is reset first, so a
     * half-finished drag or turn is dropped; then animating is set, so later getAnimationProvider
     * calls keep returning the shutter.
     */
    public boolean startPageTurn(int shutterProgress, PageActionCallback flipEndListener) {
        if (!pageModel.hasPage(PageIndex.next)) {
            return false;
        }
        this.flipEndListener = flipEndListener;
        final AnimationProvider animationProvider = getAnimationProvider();
        animationProvider.reset();
        final AnimationProvider shutter = selectAnimation(Animation.shutter);
        if (shutter instanceof ShutterAnimation) {
            // Held false for the whole mode; cancelTurn sets it back to true.
            pageContext.setTurning(false);
            animating = true;
            shutter.setDirection(pageContext.direction, getWidth(), getHeight());
            ((ShutterAnimation) shutter).startShutter(0, getHeight(), 0, shutterProgress);
            postInvalidate();
            return true;
        }
        return false;
    }

    /**
     * No effect unless the shutter auto-turn is running.
     */
    public void finishTurn() {
        if (animating) {
            final AnimationProvider animationProvider = getAnimationProvider();
            if (animationProvider instanceof ShutterAnimation) {
                animationProvider.finish();
                postInvalidate();
            }
        }
    }

    /**
     * Pushes a new shutter progress and schedules a redraw; ignored outside the shutter mode.
     */
    public void updateTurn(int shutterProgress) {
        if (animating) {
            final AnimationProvider animationProvider = getAnimationProvider();
            if (animationProvider instanceof ShutterAnimation) {
                final ShutterAnimation shutterAnimation =
                        (ShutterAnimation) animationProvider;
                shutterAnimation.setProgress(shutterProgress);
                postInvalidate();
            }
        }
    }

    /**
     * reset runs while animating is still true, so the shutter provider is the one reset; once the
     * flag clears, getAnimationProvider returns the configured type again.
     */
    public void cancelTurn() {
        getAnimationProvider().reset();
        animating = false;
        flipEndListener = null;
        pageContext.setTurning(true);
        postInvalidate();
    }

    /**
     * Needs the page context already set. The provider is reset because setDirection gave it the
     * old width and height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        pageContext.view.setSize(w, h);
        bitmapCache.resize(w, h);
        if (pageModel != null && pageModel instanceof ReaderView) {
            ((ReaderView) pageModel).refreshPages();
        }
        getAnimationProvider().reset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Re-read every frame, so a model placed in the context takes effect on the next draw.
        pageModel = pageContext.getModel();
        if (pageModel != null) {
            if (getAnimationProvider().isAnimating()) {
                drawTurn(canvas);
            } else {
                drawCurrentPage(canvas);
            }
        }
    }

    /**
     * 根据滚动模式，真正的开始翻页过程
     *
     * @param canvas 画布
     */
    private void drawTurn(Canvas canvas) {
        // Ads stay hidden for the whole animation and come back only through drawCurrentPage
        // outside the shutter mode.
        updateAdVisibility(false);
        final AnimationProvider animationProvider = getAnimationProvider();
        if (animationProvider.isFinished()) {
            animationProvider.draw(canvas);
        } else {
            //scroll状态的变量保存，防止advance()中的变量被清空，影响正在执行的动画
            AnimationProvider.ScrollState oldScrollState = animationProvider.getScrollState();
            animationProvider.advance();
            if (animationProvider.isAnimating()) {
                animationProvider.draw(canvas);
                if (animationProvider.getScrollState().redraw) {
                    postInvalidate();
                }
            } else {
                //动画结束，对bitmap进行抛弃处理或commit这个翻页动画
                LogUtil.e("ssss", "oldMode---------" + AnimationProvider.ScrollState.AnimatedScrollingForward);
                // The state saved before advance decides the outcome. A forward scroll relabels
                // the cached bitmaps and commits the target: target next gives shiftPages(true),
                // then commitPage(next). A backward scroll recommits the current page.
                switch (oldScrollState) {
                    case AnimatedScrollingForward:
                        PageIndex index = animationProvider.getTargetPage();
                        if (bitmapCache != null) {
                            bitmapCache.shiftPages(index == PageIndex.next);
                        }
                        if (pageModel != null) {
                            pageModel.commitPage(index);
                        }
                        // Only forward turns reach the ad listener here; settleTurn commits the
                        // same way without it.
                        if (adInterface != null) {
                            adInterface.onPageTurned(true);
                        }
                        break;
                    case AnimatedScrollingBackward:
                        if (pageModel != null) {
                            pageModel.commitPage(PageIndex.current);
                        }
                        break;
                    default:
                        break;
                }
                // In shutter mode the turn chains. While a next page exists, the shutter restarts
                // from its current offset and a redraw is posted; otherwise flipEndListener is
                // told and the mode ends.
                if (animating) {
                    if (animationProvider instanceof ShutterAnimation) {
                        if (pageModel.hasPage(PageIndex.next)) {
                            final int progress = ((ShutterAnimation) animationProvider).getShutterOffset();
                            ((ShutterAnimation) animationProvider).startShutter(0, getHeight(), 0, progress);
                            drawCurrentPage(canvas);
                            postInvalidate();
                        } else {
                            if (flipEndListener != null) {
                                flipEndListener.onFlipEnd(this);
                            }
                            cancelTurn();
                            drawCurrentPage(canvas);
                        }
                    } else {
                        if (flipEndListener != null) {
                            flipEndListener.onFlipEnd(this);
                        }
                        cancelTurn();
                        drawCurrentPage(canvas);
                    }
                } else {
                    drawCurrentPage(canvas);
                }
            }
        }
    }

    /**
     * Asking the cache for the current page renders it on a miss, which also repaints after
     * resetPages.
     */
    private void drawCurrentPage(Canvas canvas) {
        canvas.drawBitmap(bitmapCache.getBitmap(PageIndex.current), 0, 0, paint);
        notifyListeners(7);
        if (!animating) {
            updateAdVisibility(true);
        } else {
            updateAdVisibility(false);
        }
    }

    /**
     * Each ad view becomes VISIBLE only when flag is true and its own condition exists and returns
     * true, otherwise GONE. The flow ad callback mirrors the flow view's result and is called only
     * when that view is set.
     */
    private void updateAdVisibility(boolean flag) {
        if (adView != null) {
            if (flag && adVisibility != null && adVisibility.isVisible()) {
                adView.setVisibility(View.VISIBLE);
            } else {
                adView.setVisibility(View.GONE);
            }
        }
        if (flowAdView != null) {
            LogUtil.e("eeee", "daddddddddd-------flag" + flag + "ssssss--------myAdsViewProvider.isVisible()" + (flowAdVisibility != null && flowAdVisibility.isVisible()));
            if (flag && flowAdVisibility != null && flowAdVisibility.isVisible()) {
                flowAdView.setVisibility(View.VISIBLE);
            } else {
                flowAdView.setVisibility(View.GONE);
            }
        }
        if (flowAdView != null && flowAdInterface != null) {
            if (flag && flowAdVisibility != null && flowAdVisibility.isVisible()) {
                flowAdInterface.setVisible(true);
            } else {
                flowAdInterface.setVisible(false);
            }
        }
    }

    /**
     * 获得当前的动画provider
     *
     * @return AnimationProvider
     */
    public AnimationProvider getAnimationProvider() {
        // The shutter overrides the context's type while animating, so during the auto-turn every
        // drag, turn and settle call goes to the shutter.
        if (animating) {
            return selectAnimation(Animation.shutter);
        }
        return selectAnimation(pageContext.getAnimationType());
    }

    /**
     * 根据传入的动画类型，获得具体的动画provider类，获得的类存入animationProvider字段
     *
     * @param animation 动画类型
     * @return 当前的动画provider
     */
    public AnimationProvider selectAnimation(Animation animation) {
        // A provider is built only when none exists or the type changed. Switching types discards
        // the old provider and any drag or turn state it held; every provider shares this view's
        // bitmap cache.
        if ((animationProvider == null) || (this.animation != animation)) {
            this.animation = animation;
            final PageBitmapCache cache = bitmapCache;
            switch (animation) {
                case none:
                    animationProvider = new NoneAnimation(cache);
                    break;
                case curl:
                    animationProvider = new CurlAnimation(cache);
                    break;
                case slide:
                    animationProvider = new SlideAnimation(cache);
                    break;
                case shift:
                    animationProvider = new ShiftAnimation(cache);
                    break;
                case shutter:
                    animationProvider = new ShutterAnimation(cache);
                    break;
            }
        }
        return animationProvider;
    }

    @Override
    public void setPageContext(PageEvent pageContext) {
        // bitmapCache comes from the context here, so sizing, drawing and touch handling depend on
        // this call having run.
        this.pageContext = pageContext;
        bitmapCache = pageContext.bitmapCache;
    }

    public void refreshPage() {
        resetPages();
    }

    @Override
    public void resetPages() {
        // Only the page tags are dropped and the bitmaps survive: the next getBitmap takes slot 0,
        // reuses its allocated bitmap and redraws the page into it.
        bitmapCache.clear();
        postInvalidate();
    }

    /**
     * 设置方向并开始拖动
     *
     * @param x 坐标 x
     * @param y 坐标 y
     * @param direction 翻页方向
     */
    public void beginDrag(int x, int y, Direction direction) {
        final AnimationProvider provider = getAnimationProvider();
        provider.setDirection(direction, getWidth(), getHeight());
        provider.startDrag(x, y);
    }

    /**
     * The drag moves only while the page under the finger exists; toward a missing page the
     * provider is left where it was.
     */
    public void dragTo(int x, int y) {
        final AnimationProvider provider = getAnimationProvider();
        final PageIndex index = provider.pageAt(x, y);
        if (pageModel.hasPage(index)) {
            provider.drag(x, y);
            postInvalidate();
        }
    }

    /**
     * @param index     下一页的编号
     * @param x         x坐标
     * @param y         y坐标
     * @param direction 前一页/后一页的方向
     * @param speed     速度
     */
    public void animateTurn(PageIndex index, int x, int y, Direction direction, int speed) {
        final AnimationProvider provider = getAnimationProvider();
        // Turning to current or to a missing page cancels instead: the provider resets and the
        // static page is redrawn.
        if ((index == PageIndex.current) || !pageModel.hasPage(index)) {
            provider.reset();
            postInvalidate();
            return;
        }

        provider.setDirection(direction, getWidth(), getHeight());
        provider.startTurn(index, x, y, speed);
        if (provider.getScrollState().redraw) {
            postInvalidate();
        }
    }

    /**
     * onRelease passes the release coordinates as velocityX and velocityY; pageAt uses them to
     * find the target, and a missing target resets the provider as in animateTurn.
     */
    public void flingTo(int velocityX, int velocityY, int speed) {
        AnimationProvider provider = getAnimationProvider();
        if (!pageModel.hasPage(provider.pageAt(velocityX, velocityY))) {
            provider.reset();
            postInvalidate();
            return;
        }
        provider.setDirection(pageContext.direction, getWidth(), getHeight());
        provider.fling(velocityX, velocityY, speed);
        postInvalidate();
    }

    /**
     * 停稳动画
     */
    public void settleTurn() {
        final AnimationProvider provider = getAnimationProvider();
        // Completes a running animation at once instead of letting it play. The state is read
        // before reset so it is not lost, and the page is then committed as drawTurn does, but
        // without the ad listener.
        if (provider.isAnimating()) {
            animating = false;
            final AnimationProvider.ScrollState oldScrollState = provider.getScrollState();
            provider.reset();
            switch (oldScrollState) {
                case AnimatedScrollingForward:
                    final PageIndex index = provider.getTargetPage();
                    if (bitmapCache != null) {
                        bitmapCache.shiftPages(index == PageIndex.next);
                    }

                    if (pageModel != null) {
                        pageModel.commitPage(index);
                    }
                    break;
                case AnimatedScrollingBackward:
                    if (pageModel != null) {
                        pageModel.commitPage(PageIndex.current);
                    }

                    break;
                default:
                    break;
            }
            postInvalidate();
        }
    }

    /* 处理触摸事件 */
    /**
     * 一个点击事件的触发需要一个ACTION_DOWN，若干ACTION_MOVE和一个ACTION_UP
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    /**
     * After a model is found, every event is consumed.
     */
    public boolean handleTouch(MotionEvent event) {
        if (pageModel != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Outside shutter mode a new touch first completes any running turn, so the
                    // gesture starts from a committed page.
                    if (!animating) {
                        settleTurn();
                    }
                    //标志位重置
                    tapPending = true;
                    downX = x;
                    downY = y;
                    touchHandled = false;
                    // If the model claims the down event, the whole gesture goes to the model and
                    // no page turning happens.
                    touchHandled = pageModel.dispatchTouch(event);
                    notifyListeners(4);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchHandled) {
                        pageModel.dispatchTouch(event);
                        break;
                    }
                    //判断是否拖动，是否按下
                    if (tapPending && ((Math.abs(downX - x) > touchSlop)
                            || (Math.abs(downY - y) > touchSlop))) {
                        // The gesture stays a tap until the finger moves more than touchSlop on
                        // either axis from the down point. With touchSlop 16 and a down at
                        // (100,200), a move to (110,210) stays a tap. A move to (120,200) differs
                        // by 20, starts a drag at (100,200), then calls dragTo(120,200).
                        onDragStart(downX, downY);
                        tapPending = false;
                    }
                    if (!tapPending) {
                        onDragMove(x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (touchHandled) {
                        if (pageModel != null) {
                            pageModel.dispatchTouch(event);
                        }
                    } else if (tapPending) {
                        // No drag started, so the gesture counts as a tap; after a drag, onRelease
                        // may fling the page.
                        onSingleTap(x, y);
                    } else {
                        onRelease(x, y);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (!animating) {
                        settleTurn();
                    }
                    break;

            }
            return true;
        }
        return false;
    }

    /**
     * Per-gesture state: touchSlop is the system's scaled drag threshold, touchHandled says the
     * model owns the gesture, tapPending that no drag has started, and downX, downY the down
     * point.
     */
    private int touchSlop;
    private boolean touchHandled;
    private boolean tapPending;
    private int downX;
    private int downY;

    /**
     * Drags are ignored while the context forbids scrolling; the return is always true.
     */
    public boolean onDragStart(int x, int y) {
        if (pageContext.canScroll()) {
            startDrag(x, y);
        }
        return true;
    }

    public boolean onDragMove(int x, int y) {
        if (pageContext.canScroll()) {
            dragTo(x, y);
        }
        return true;
    }

    /**
     * Zones from zoneAt: 1 turns back, 3 turns forward, 2 emits event 1, and any other value does
     * nothing. With curl animation the turn animates from the tap point at speed 7; other types
     * call flip on the model.
     */
    public boolean onSingleTap(int x, int y) {
        LogUtil.e("ssss", "-----------------onFingerSingleTap----" + nextOnFullScreenClick);
        boolean canFlipPage = pageContext.canScroll();
        int zoneType = pageContext.view.zoneAt(x, y);
        // Full-screen mode rewrites any non-middle tap into a zone 3 tap at three quarters of the
        // view. A 1080 by 1920 view gives x 810 and y 1440, since 1080/4 is 270 and 1920/4 is 480.
        if (nextOnFullScreenClick && zoneType != 2) {
            // 章节中间部分区域不能点击翻页
            // 通过x,y所在的zoneType可知当前点击的区位
            // 如果不是在中间位置，可以点击翻页
            int width = getWidth();
            int height = getHeight();
            x = width / 4 * 3;
            y = height / 4 * 3;
            zoneType = 3;
        }
        if (pageModel != null) {
            LogUtil.e("ssss", "-----------------zoneType----" + zoneType + "canScroll------" + canFlipPage);
            // Read on each tap. In a scrollable context the ad listener is told after every flip
            // attempt, even with no page to go to, unless this key is the curl mode.
            String key = PreferenceStore.getPageFlipMode(context);
            /* 点击处于左侧则上翻，右侧则下翻 */
            if (zoneType == 1) {
                if (canFlipPage) {
                    if (pageModel.hasPage(PageIndex.previous)) {
                        // Uses the type of the last built provider, which is the shutter while
                        // animating.
                        if (Animation.curl == animation) {
                            Direction direction = pageContext.direction;
                            animateTurn(PageIndex.previous, x, y, direction, 7);
                        } else {
                            pageModel.flip(false);
                        }
                    } else {
                        notifyListeners(6);
                    }
                    if (adInterface != null && !"page_flip_mode_curl".equals(key)) {
                        adInterface.onPageTurned(true);
                    }
                }
            } else if (zoneType == 3) {
                if (canFlipPage) {
                    if (pageModel.hasPage(PageIndex.next)) {
                        if (Animation.curl == animation) {
                            Direction direction = pageContext.direction;
                            animateTurn(PageIndex.next, x, y, direction, 7);
                        } else {
                            pageModel.flip(true);
                        }
                    } else {
                        notifyListeners(5);
                    }
                    if (adInterface != null && !"page_flip_mode_curl".equals(key)) {
                        adInterface.onPageTurned(true);
                    }
                }
            } else if (zoneType == 2) { //中间区域
                notifyListeners(1);
            }
        }
        return true;
    }

    public boolean onRelease(int x, int y) {
        // Runs when scrolling is allowed or no context is set. Releasing over an existing page
        // other than current flings toward it; over a missing page it emits 6 for previous or 5
        // for next.
        if (pageContext == null || pageContext.canScroll()) {
            final PageIndex index = getAnimationProvider().pageAt(x, y);
            if (pageModel.hasPage(index)) {
                if (index != PageIndex.current) {
                    flingTo(x, y, 7);
                }
            } else {
                if (PageIndex.previous == index) {
                    notifyListeners(6);
                } else if (PageIndex.next == index) {
                    notifyListeners(5);
                }
            }
        }
        return true;
    }

    /**
     * 调用beginDrag(x, y, pageContext.direction)
     *
     * @param x x坐标
     * @param y y坐标
     */
    public void startDrag(int x, int y) {
        beginDrag(x, y, pageContext.direction);
    }

    /**
     * A listener already present by equals is not added twice.
     */
    public void setPageListener(Page.PageListener listener) {
        if (!pageListeners.contains(listener)) {
            pageListeners.add(listener);
        }
    }

    public void removePageListener(Page.PageListener listener) {
        pageListeners.remove(listener);
    }

    /**
     * The list size is read on each pass, so a listener added during a callback is also notified
     * in the same round.
     */
    private void notifyListeners(int evtCode) {
        if (this.pageListeners.size() > 0) {
            List<Page.PageListener> listeners = this.pageListeners;
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onPageEvent(pageContext, evtCode);
            }
        }
    }

    /**
     * Simulates a tap at three quarters of the height: at three quarters of the width for next,
     * one quarter for previous. The direction still comes from zoneAt in onSingleTap, and with
     * full-screen tapping on, the backward tap is rewritten to a forward one unless zoneAt returns
     * the middle zone.
     */
    public void tapTurn(boolean next) {
        LogUtil.e("eeee", "-----------------" + next);
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (next) { // 向左翻页，下页
            onSingleTap(viewWidth / 4 * 3, viewHeight / 4 * 3);
        } else { // 向右翻页，上页
            onSingleTap(viewWidth / 4, viewHeight / 4 * 3);
        }
    }
}
