/*
 * Builds tabs and an indicator from a CommonNavigatorAdapter once attached to a MagicIndicator.
 * build() recreates all child views, and onLayout then gives the indicator each tab's rectangle.
 * Page callbacks move the indicator and switch which title is selected. The selected index is kept
 * across rebuilds.
 */
package com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pridevo.unifi.widget.magicindicator.IPagerNavigator;
import com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

/** Tabs of equal width in a row, with the adapter's indicator drawn behind them. */
public class CommonNavigator extends FrameLayout implements IPagerNavigator {
    private CommonNavigatorAdapter adapter;
    private LinearLayout titleContainer;
    private IPagerIndicator indicator;
    private final List<IPagerTitleView> titles = new ArrayList<>();
    private int selected;

    public CommonNavigator(Context context) {
        super(context);
    }

    public CommonNavigatorAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        this.adapter = adapter;
        // Before the navigator has a parent, building waits for onAttachToMagicIndicator.
        if (getParent() != null) {
            build();
        }
    }

    @Override
    public void onAttachToMagicIndicator() {
        build();
    }

    private void build() {
        // Views and titles are cleared so a rebuild after an adapter change does not keep old
        // tabs.
        removeAllViews();
        titles.clear();
        indicator = adapter == null ? null : adapter.getIndicator(getContext());
        if (indicator instanceof View) {
            // The indicator is added before the titles, so it is drawn under them.
            addView((View) indicator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        titleContainer = new LinearLayout(getContext());
        addView(titleContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            IPagerTitleView title = adapter.getTitleView(getContext(), i);
            titles.add(title);
            if (title instanceof View) {
                // Zero width with weight 1 splits the row equally: four tabs in 400 px get 100 px
                // each.
                titleContainer.addView((View) title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            }
        }
        // Reselects the last page, clamped to the new count: selected 5 with 3 tabs becomes 2, and
        // with no tabs it becomes 0.
        onPageSelected(Math.min(selected, Math.max(0, count - 1)));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (indicator != null && titleContainer != null) {
            // Tab rectangles are known only after layout, so the indicator gets them here and is
            // then placed at the selected page with no offset.
            List<Rect> positions = new ArrayList<>();
            for (int i = 0; i < titleContainer.getChildCount(); i++) {
                View child = titleContainer.getChildAt(i);
                positions.add(new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
            }
            indicator.onPositionDataProvide(positions);
            indicator.onPageScrolled(selected, 0f);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (indicator != null) {
            indicator.onPageScrolled(position, positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        selected = position;
        for (int i = 0; i < titles.size(); i++) {
            if (i == position) {
                // Every title gets its index and the total whether selected or not, so each can
                // restyle itself.
                titles.get(i).onSelected(i, titles.size());
            } else {
                titles.get(i).onDeselected(i, titles.size());
            }
        }
    }
}
