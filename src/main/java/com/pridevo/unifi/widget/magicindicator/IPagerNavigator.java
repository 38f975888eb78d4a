package com.pridevo.unifi.widget.magicindicator;

/** What a MagicIndicator shows: it follows the pager's page changes. */
public interface IPagerNavigator {
    void onAttachToMagicIndicator();

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);
}
