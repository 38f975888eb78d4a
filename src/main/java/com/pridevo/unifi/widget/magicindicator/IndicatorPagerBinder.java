/*
 * Adds a page-change listener that forwards scrolls and selections to the indicator, then syncs
 * the indicator once to the pager's current page.
 */
package com.pridevo.unifi.widget.magicindicator;

import androidx.viewpager.widget.ViewPager;

/** Feeds a ViewPager's page changes to a MagicIndicator. */
public class IndicatorPagerBinder {
    public static void bind(final MagicIndicator magicIndicator, ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                magicIndicator.onPageSelected(position);
            }
        });
        // Selection is pushed once now, because the listener fires only on later page changes.
        magicIndicator.onPageSelected(viewPager.getCurrentItem());
    }
}
