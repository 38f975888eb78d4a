package com.pridevo.unifi.widget.magicindicator;

import java.util.ArrayList;
import java.util.List;

/** Moves the attached indicators to a page selected without a pager swipe (e.g. a tab tap). */
public class MagicIndicatorHelper {
    private final List<MagicIndicator> indicators = new ArrayList<>();

    public void attachMagicIndicator(MagicIndicator magicIndicator) {
        indicators.add(magicIndicator);
    }

    public void handlePageSelected(int selectedIndex) {
        for (MagicIndicator indicator : indicators) {
            indicator.onPageSelected(selectedIndex);
            indicator.onPageScrolled(selectedIndex, 0f, 0);
        }
    }
}
