package com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.abs;

import android.graphics.Rect;

import java.util.List;

/** The mark under the tabs; it is given the tabs' places and follows the pager. */
public interface IPagerIndicator {
    void onPositionDataProvide(List<Rect> titlePositions);

    void onPageScrolled(int position, float positionOffset);
}
