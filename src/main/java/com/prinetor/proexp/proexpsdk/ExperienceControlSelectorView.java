package com.prinetor.proexp.proexpsdk;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.prinetor.proexp.proexpsdk.utils.RoundsInteraporator;
import com.prinetor.proexp.proexpsdk.utils.Tools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal strip of provider-supplied item views that snaps the item nearest the centre of the
 * view under the centre, tracking selected indices.
 */
@SuppressLint("ClickableViewAccessibility")
public class ExperienceControlSelectorView extends HorizontalScrollView implements View.OnTouchListener, GestureDetector.OnGestureListener, View.OnClickListener {

    /**
     * Held weakly, so the provider can be collected while this view lives; every use must cope
     * with get() returning null.
     */
    private WeakReference<ExperienceControlSelectorProvider> providerRef;
    private int selectedIndex = 0;
    private ValueAnimator scrollAnimator;
    private View.OnScrollChangeListener scrollChangeListener;
    /**
     * Indices are only ever added here, never removed, so updateSelectedUI marks every index ever
     * selected.
     */
    private List<Integer> selectedIndexList;

    public ExperienceControlSelectorView(Context context) {
        super(context);
    }

    public ExperienceControlSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExperienceControlSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ExperienceControlSelectorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // ===
    // Setup/Init-related operations
    // ===

    public boolean hasProvider() {
        return providerRef != null && providerRef.get() != null;
    }

    // Must be set before use; can only be set once
    public void setProvider(ExperienceControlSelectorProvider provider) {
        // A provider that has been collected no longer counts as set, so a new one may be
        // installed.
        if (providerRef != null && providerRef.get() != null) {
            throw new IllegalStateException("Provider can only be set once!");
        }

        // Forces the deferred first selection in updateUI, since -1 never equals any valid index.
        selectedIndex = -1;

        providerRef = new WeakReference<>(provider);
        initEvents();
        updateUI();
    }

    /**
     * Initialize touch events.
     */
    private void initEvents() {
        setOnTouchListener(this);
    }

    ExperienceControlSelectorProvider getProvider() {
        return providerRef == null ? null : providerRef.get();
    }

    // ===
    // UI-related operations
    // ===

    /**
     * Updates the UI to match data provided by the data provider.
     */
    public void updateUI() {
        ExperienceControlSelectorProvider provider = getProvider();
        LinearLayout layout = getTabsLayout();

        // No provider: clear all
        if (provider == null) {
            layout.removeAllViews();
            return;
        }

        // Prepare UI for all the items
        int count = provider.getSelectorItemsTotal();
        // Existing children are reused by position and rebound, so repeated calls do not duplicate
        // views.
        for (int i = 0; i < count; i++) {
            View view = addSelectorItem(layout, i);
            provider.bindSelectorItemView(i, view);

            // Index
            view.setTag(R.id.selector_item_index, i);

        }

        // Remove excess views
        while (count < layout.getChildCount()) {
            // Trims views left over from an earlier, larger item count.
            layout.removeViewAt(count);
        }

        // Select the first item, without notifying the provider
        if (selectedIndex < 0 && layout.getChildCount() > 0) {
            // Deferred so children have been measured; scrollToIndex reads child widths, which are
            // zero before layout.
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _setSelectedIndex(0, false, false);
                }
            }, 100);
        }

        // Add empty view as the first element (for padding)
        if (layout.getChildCount() == 0) {
            // With zero items one view is still added so the margins in resize have something to
            // apply to.
            addSelectorItem(layout, 0);
        }

        resize();
    }

    private View addSelectorItem(LinearLayout layout, int index) {
        if (index < layout.getChildCount()) return layout.getChildAt(index);

        // Called only after updateUI has checked the provider, so get() is non-null here.
        View view = providerRef.get().getSelectorItemView();
        view.setOnClickListener(this);
        layout.addView(view);

        return view;
    }

    private void updateSelectedUI() {
        LinearLayout layout = getTabsLayout();

        for (int i = 0; i < layout.getChildCount(); i++) {
            boolean selected = selectedIndexList.indexOf(i) > -1;
            View view = layout.getChildAt(i);
            view.setSelected(selected);

            // Child 0 is always hidden, so selection and scrolling start at index 1.
            if (i < 1) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private LinearLayout getTabsLayout() {
        // The first child is assumed to be the LinearLayout created below; any other child type
        // fails the cast.
        if (getChildCount() > 0) return (LinearLayout) getChildAt(0);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        addView(layout);

        return layout;
    }

    private void resize() {
        ExperienceControlSelectorProvider provider = getProvider();

        // Repeats the null check already implied by provider; either means there is nothing to
        // size.
        if (providerRef == null || providerRef.get() == null) return;

        // A fresh template view is requested only to read its margins; it is never added to the
        // layout.
        FrameLayout.LayoutParams templateTabParams = (FrameLayout.LayoutParams) provider.getSelectorItemView().getLayoutParams();

        LinearLayout layout = getTabsLayout();

        // Compute margin needed for first and last elements, to center on screen
        int halfScreenWidth = Tools.getScreenSize(getContext()).widthPixels / 2;

        // Check each item and fix margins
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            LinearLayout.LayoutParams childParams = (LinearLayout.LayoutParams) child.getLayoutParams();

            // Fix margins using the template
            childParams.leftMargin = (i == 0) ? halfScreenWidth : templateTabParams.leftMargin;
            // Half-screen margins on the ends let the first and last items scroll to the centre,
            // e.g. 540 px each on a 1080 px screen. With one child both margins are half-screen.
            childParams.rightMargin = (i == layout.getChildCount() - 1) ? halfScreenWidth : templateTabParams.rightMargin;

            // Set layout params
            child.setLayoutParams(childParams);
        }

        invalidate();
    }

    @Override
    public void fling(int velocityX) {
        // Flings are reduced to zero velocity so the snap on release decides the final position.
        super.fling(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning false below keeps the normal scroll handling; this only adds a snap after the
        // finger lifts.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Calculate offset x to center (relative to the closest item)
            final float offsetX = (getWidth() / 2) - event.getX();

            // Cancel scrolling (if any)
            smoothScrollBy(0, 0);

            // Animate scrolling
            scrollToClosestIndex((int) offsetX);
        }

        return false;
    }

    private void scrollToClosestIndex(int offsetX) {
        LinearLayout layout = getTabsLayout();
        int halfScreenWidth = getWidth() / 2;

        // Find index with minimum offset x
        int minIndex = -1, minDistance = 100000;
        int scrollX = getScrollX();

        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);

            // Offset x to the center of the child
            int childHalfWidth = child.getWidth() / 2;
            int distance = child.getLeft() + childHalfWidth - scrollX - halfScreenWidth;

            // Clamp offsetX to match tab's size
            offsetX = Tools.clamp(offsetX, -child.getWidth(), child.getWidth());

            // Compares |distance| minus the bias against the signed minDistance's absolute value,
            // so the bias is applied to the candidate only.
            if (Math.abs(distance) - offsetX < Math.abs(minDistance)) {
                minDistance = distance;
                minIndex = i;
            }
        }
        if (minIndex > -1) {
            scrollToIndex(minIndex, true);
        }
    }

    // ===
    // Methods for the current selection
    // ===

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        _setSelectedIndex(selectedIndex, false, true);
    }

    /**
     * Records the index in the selection list even when there is no provider, before the early
     * return below.
     */
    public void _setSelectedIndex(int selectedIndex, boolean notify, boolean animateScroll) {

        if (selectedIndexList == null) {
            selectedIndexList = new ArrayList<>();
        }

        if (selectedIndexList.indexOf(selectedIndex) < 0) {
            selectedIndexList.add(selectedIndex);
        }


        ExperienceControlSelectorProvider provider = getProvider();

        if (provider == null) return;

        // The provider is notified and the UI refreshed only on an actual change; scrolling still
        // happens every call.
        if (selectedIndex != this.selectedIndex && getTabsLayout() != null) {
            this.selectedIndex = selectedIndex;

            // Notify provider of selected index
            if (notify) provider.onSelectorIndexChange(this.selectedIndex);

            updateSelectedUI();
        }

        // Scroll to match the given index
        scrollToIndex(this.selectedIndex, animateScroll);
    }

    private void scrollToIndex(int index, boolean animate) {

        // Index 0 is the hidden padding item, so scrolling targets at least index 1.
        if (index < 1) {
            index = 1;
        }

        // Find child view
        LinearLayout layout = getTabsLayout();

        // Out-of-range indices are ignored silently.
        if (index + 1 > layout.getChildCount()) return;

        int scrollX = getScrollX();
        int halfScreenWidth = getWidth() / 2;

        // Offset x to the center of the child
        View child = layout.getChildAt(index);
        int childHalfWidth = child.getWidth() / 2;
        // Positive when the child's centre is right of the view's centre, e.g. left 800, width
        // 200, scrollX 300, width 1080: 800+100-300-540 = 60.
        int offsetX = child.getLeft() + childHalfWidth - scrollX - halfScreenWidth;

        if (!animate) {
            // Scroll to child's center
            scrollTo(scrollX + offsetX, 0);
        } else {
            // Reuse animated if possible
            if (scrollAnimator == null) {
                // Animate scrolling - value animator
                scrollAnimator = ValueAnimator.ofInt(getScrollX(), scrollX + offsetX);
                scrollAnimator.setDuration(250);

                scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        scrollTo((Integer) animation.getAnimatedValue(), 0);
                    }
                });
            } else {
                // The single animator is retargeted from the current scroll position, restarting
                // it if already running.
                scrollAnimator.setIntValues(getScrollX(), scrollX + offsetX);
            }

            scrollAnimator.start();
        }
    }

    // ===
    // General functions
    // ===

    private void endAnimations(View view) {

        // Cancels any running property animation on the view.
        view.animate()
                .setInterpolator(null)
                .setDuration(300)
                .cancel();

    }

    // ===
    // Interaction-related operations
    // ===

    @Override
    public void onClick(View view) {
        if (view.getTag(R.id.selector_item_index) != null) {
            _setSelectedIndex((Integer) view.getTag(R.id.selector_item_index), true, true);

            // back and icon are optional in the item layout, so each animation runs only if
            // present.
            View back = view.findViewById(R.id.back);
            View icon = view.findViewById(R.id.icon);

            if (back != null) {
                back.animate()
                        .scaleY(1)
                        .scaleX(1f)
                        .alpha(0.25f)
                        .setInterpolator(new RoundsInteraporator(1));
            }

            if (icon != null) {
                icon.animate()
                        .scaleX(0.25f)
                        .scaleY(0.25f)
                        .alpha(0f)
                        .setInterpolator(new RoundsInteraporator(1));
            }

        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    // Typical data provider
    public interface ExperienceControlSelectorProvider {

        /**
         * @return A new view layout used to display an item.
         */
        View getSelectorItemView();

        /**
         * Bind each own's view' data to the given view.
         * The layout passed in can be one of the views returned by {@link #getSelectorItemView()}.
         *
         * @param forIndex The index of the view to be bound.
         * @param view     The view to bind the data to.
         */
        void bindSelectorItemView(int forIndex, View view);

        /**
         * @return Number of selector items in total.
         */
        int getSelectorItemsTotal();

        /**
         * Notifies provider of an index change by the user selecting
         * a different item in the UI.
         *
         * @param index The new selection index.
         */
        void onSelectorIndexChange(int index);
    }
}
