/*
 * Drives a banner carousel on a ViewPager. setDataAt installs the page views and builds one
 * indicator dot per real page, and the pager's callbacks keep currentPosition and the highlighted
 * dot in step. In loop mode the list carries one wrap page at each end, so there are two fewer
 * dots than views and pager index 1 is the first real page. A pager resting on a wrap page is
 * jumped without animation to its real twin. Autoplay cycles between autoScrollTask and the
 * handler's two messages, and each reposts the task after interval milliseconds. setInfiniteLoop
 * and setAutoPlay belong before setDataAt, which reads infiniteLoop.
 */
package com.drabelix.reader.internal.widget.cycle;

import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanlemex.util.ResourceUtil;
import com.drabelix.reader.internal.entity.ADInfo;

import java.util.ArrayList;
import java.util.List;

public class BannerCycleView implements ViewPager.OnPageChangeListener {

    private View contentView;
    private ImageView[] indicators;
    private FrameLayout contentFrame;
    private BaseViewPager viewPager;
    private BaseViewPager scrollablePager;
    private LinearLayout indicatorContainer;
    private BannerPagerAdapter adapter;
    private List<View> views = new ArrayList<View>();
    private List<ADInfo> ads;
    private FragmentActivity activity;
    private BannerItemClickListener clickListener;
    /**
     * Milliseconds between autoplay checks; also the base of the scroll threshold.
     */
    private int interval = 5000;
    /**
     * Pager index of the selected page, including the wrap offset in loop mode.
     */
    private int currentPosition = 0;
    private boolean isDragging = false;
    private boolean infiniteLoop = false;
    private boolean autoPlaying = false;
    private CycleHandler handler;

    /**
     * Time of the last automatic scroll, or of the pager coming to rest after a gesture.
     */
    private long lastScrollTime = 0;
    private int scrollMessage = 100;
    private int keepAliveMessage = 101;

    final Runnable autoScrollTask = new Runnable() {
        public void run() {
            // Returning without reposting ends the autoplay chain; only setAutoPlay(true) starts
            // it again.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (autoPlaying == false) {
                return;
            }

            // A page advances only when nearly a full interval has passed: with the 5000 default,
            // over 4500 ms. After a recent manual swipe only a keep-alive is sent, and it waits
            // another interval.
            long now = System.currentTimeMillis();
            if (now - lastScrollTime > interval - 500) {//scroll
                handler.sendEmptyMessage(scrollMessage);
            } else {// ping
                handler.sendEmptyMessage(keepAliveMessage);
            }
        }
    };

    public BannerCycleView(View view, FragmentActivity activity) {
        this.activity = activity;

        viewPager = (BaseViewPager) view.findViewById(ResourceUtil.getId(this.activity, "ad_virepage"));

        indicatorContainer = (LinearLayout) view.findViewById(ResourceUtil.getId(this.activity, "bottom_indicator"));


        contentView = view.findViewById(ResourceUtil.getId(this.activity, "layout_viewager_content"));

        contentFrame = (FrameLayout) view.findViewById(ResourceUtil.getId(this.activity, "layout_viewager_content"));


        // Both branches drop any pending autoScrollTask before reposting, so this handler queues
        // at most one.
        handler = new CycleHandler(this.activity) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == scrollMessage) {
                    if (views.size() == 0) {// no data
                        return;
                    }
                    // Even while the user drags, the timer below resets, so the next scroll waits
                    // a full interval.
                    if (isDragging == false) {
                        int maxPage = views.size() + 1;
                        // Loop example with 5 views (3 ads plus 2 wrap pages): from index 3 the
                        // next item is 4, a wrap page. onPageSelected then sets currentPosition to
                        // 1, and the idle callback jumps there.
                        int nextCurrentItem = (currentPosition + 1) % views.size();
                        viewPager.setCurrentItem(nextCurrentItem, true);
                        if (nextCurrentItem == maxPage) {
                            viewPager.setCurrentItem(1, false);
                        }

                    }

                    lastScrollTime = System.currentTimeMillis();
                    handler.removeCallbacks(autoScrollTask);
                    handler.postDelayed(autoScrollTask, interval);

                } else if (msg.what == keepAliveMessage) {
                    // With no views the chain stops here as well.
                    if (views.size() == 0) {// no data
                        return;
                    }

                    handler.removeCallbacks(autoScrollTask);
                    handler.postDelayed(autoScrollTask, interval);
                }
            }
        };
    }

    /**
     * @param cycleViews
     * @param clickListener do nothing if listener is null
     */

    public void setData(List<View> cycleViews, List<ADInfo> infos,
                        BannerItemClickListener clickListener) {
        setDataAt(cycleViews, infos, clickListener, 0);
    }

    /**
     * update views when data has been changed
     *
     * @param cycleViews
     * @param infos
     * @param clickListener
     * @param position
     */
    public void setDataAt(List<View> cycleViews, List<ADInfo> infos,
                          BannerItemClickListener clickListener, int position) {
        // Listener and ads are stored before the empty check, so they are replaced even when
        // nothing is shown.
        this.clickListener = clickListener;
        this.ads = infos;

        // Cleared and refilled in place because the adapter and callbacks all read this same list.
        views.clear();
        // An empty list hides the banner and leaves the indicators and existing adapter unchanged.
        if (cycleViews.size() == 0) {
            contentFrame.setVisibility(View.GONE);
            return;
        }

        contentFrame.setVisibility(View.VISIBLE);
        for (View tempView : cycleViews) {
            views.add(tempView);
        }

        int length = cycleViews.size();
        indicators = new ImageView[length];
        // Dots are built only for more than one view. Loop mode subtracts the two wrap pages, so 5
        // views give 3 dots.
        if (indicators.length > 1) {
            if (infiniteLoop) {
                length = length - 2;
                indicators = new ImageView[length];
            }

            indicatorContainer.removeAllViews();
            for (int i = 0; i < indicators.length; i++) {
                View tempView = LayoutInflater.from(activity).inflate(
                        ResourceUtil.getLayoutId(activity, "view_cycle_viewpager_indicator"), null);
                indicators[i] = (ImageView) tempView.findViewById(ResourceUtil.getId(activity, "image_indicator"));
                indicatorContainer.addView(tempView);
            }
        }

        adapter = new BannerPagerAdapter();
        updateIndicators(0);
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(this);

        viewPager.setAdapter(adapter);
        // Out-of-range positions fall back to the first page. In loop mode the index shifts past
        // the leading wrap page.
        if (position < 0 || position >= cycleViews.size()) {
            position = 0;
        }

        int current = position;
        if (infiniteLoop) {
            current = position + 1;
        }
        viewPager.setCurrentItem(current);
    }

    /**
     * Pins the indicator container to bottom centre; its parent must be a RelativeLayout.
     */
    public void alignIndicators() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        indicatorContainer.setLayoutParams(lp);
    }

    /**
     * Dot count and start item pick this up on the next setDataAt.
     */
    public void setInfiniteLoop(boolean isInfiniteLoop) {
        this.infiniteLoop = isInfiniteLoop;
    }

    /**
     * if auto play, view pager will set infinite loop
     *
     * @param autoPlaying
     */
    public void setAutoPlay(boolean autoPlaying) {
        // Turning autoplay off cancels nothing queued; the task sees the flag on its next run and
        // stops.
        this.autoPlaying = autoPlaying;
        // Turns loop mode on only when autoplay is being turned on.
        if (autoPlaying) {
            infiniteLoop = true;
            handler.postDelayed(autoScrollTask, interval);
        }
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // Values follow ViewPager scroll states: 1 dragging, 0 idle, 2 settling. On idle the pager
        // snaps to currentPosition, which onPageSelected may have redirected from a wrap page, and
        // the timer restarts.
        if (arg0 == 1) {
            isDragging = true;
        } else {
            if (arg0 == 0) {
                if (scrollablePager != null) {
                    scrollablePager.setScrollable(true);
                }
                lastScrollTime = System.currentTimeMillis();
                viewPager.setCurrentItem(currentPosition, false);
            }
            isDragging = false;
        }

    }

    @Override
    public void onPageScrolled(int index, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int index) {
        // pageCount is the last pager index. With 5 views, index 0 maps to 3, the last real page,
        // and index 4 maps to 1; the dot is currentPosition minus one.
        int pageCount = views.size() - 1;
        this.currentPosition = index;
        if (infiniteLoop) {
            if (index == 0) {
                currentPosition = pageCount - 1;
            } else if (index == pageCount) {
                currentPosition = 1;
            }
            index = currentPosition - 1;
        }
        updateIndicators(index);
    }

    /**
     * Needs the indicators built by setDataAt. With one dot nothing changes; an index past the
     * last dot leaves all unselected.
     */
    private void updateIndicators(int index) {
        if (indicators.length > 1) {
            for (int i = 0; i < indicators.length; i++) {
                indicators[i].setBackgroundResource(ResourceUtil.getDrawableId(activity, "new_indicator_not_select"));
            }
            if (indicators.length > index) {
                indicators[index].setBackgroundResource(ResourceUtil.getDrawableId(activity, "new_indicator_select"));
            }
        }
    }

    /**
     * Serves pages straight from views, with each View acting as its own page key.
     */
    private class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int index, Object object) {
            container.removeView((View) object);
        }

        /**
         * POSITION_NONE makes the pager discard and rebuild every page whenever the adapter
         * reports a change.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public View getItemView(ViewGroup container, int index) {
            View cycleView = views.get(index);

            // A new listener is attached each time the page is instantiated; it reads
            // currentPosition at click time, not this page's index.
            if (clickListener != null) {
                cycleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In loop mode ads are indexed by currentPosition minus one, for the leading
                        // wrap page. Position 2 maps to ads.get(1).
                        if (ads.size() == 1) {// a single ad always maps to the first item
                            currentPosition = infiniteLoop ? 1 : 0;
                        }
                        int adIndex = infiniteLoop ? currentPosition - 1 : currentPosition;
                        clickListener.onItemClick(ads.get(adIndex), currentPosition, v);
                    }
                });

            }
            container.addView(cycleView);
            return cycleView;

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return getItemView(container, position);
        }
    }

    /**
     * index receives currentPosition, so in loop mode it includes the wrap offset.
     */
    public interface BannerItemClickListener {
        void onItemClick(ADInfo info, int index, View cycleView);
    }

}
