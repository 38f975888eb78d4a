/*
 * Selection callbacks for one tab title, each given its index and the tab count.
 */
package com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.abs;

/** One tab title. */
public interface IPagerTitleView {
    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);
}
