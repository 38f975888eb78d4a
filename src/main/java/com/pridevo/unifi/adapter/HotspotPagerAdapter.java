/*
 * Supplies a view pager with one FilterTabFragment per tab title and keeps track of the fragments
 * that currently exist, by position, so callers can reach them through getFragment.
 * instantiateItem records each fragment and destroyItem forgets it, so getFragment returns null
 * for a page that has not been created yet or has already been destroyed. Every page except the
 * last takes a fixed fraction of the pager width.
 */
package com.pridevo.unifi.adapter;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pridevo.unifi.fragments.FilterTabFragment;

public class HotspotPagerAdapter extends FragmentStatePagerAdapter {

    private static float narrowPageWidth = 0.4f;
    private static float widePageWidth = 0.75f;

    /**
     * Holds only the pages currently instantiated: filled by instantiateItem and emptied by
     * destroyItem.
     */
    private final SparseArray<FilterTabFragment> fragments = new SparseArray<>();
    private String[] tabTitles;
    /**
     * Needs at least as many entries as tabTitles, because getCount uses the title count and
     * getItem indexes both arrays by the same position.
     */
    private int[] tabIds;
    private float pageWidth;

    public HotspotPagerAdapter(FragmentManager fragmentManager, String[] titles, int[] iconIds, boolean isNarrow) {
        super(fragmentManager);

        this.tabTitles = titles;
        this.tabIds = iconIds;
        this.pageWidth = isNarrow ? narrowPageWidth : widePageWidth;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);

        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return tabTitles.length;
    }

    public FilterTabFragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        String title = tabTitles[position];
        int tabId = tabIds[position];
        return FilterTabFragment.Companion.newInstance(title, tabId);
    }

    @Override
    public float getPageWidth(int position) {
        // The last page falls back to the base class's full width. Example: with three narrow
        // tabs, pages 0 and 1 each take 0.4 of the pager and page 2 takes all of it.
        if (position == tabTitles.length - 1) {
            return super.getPageWidth(position);
        } else {
            return pageWidth;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may hand back a fragment restored from saved state without calling
        // getItem, so recording it here covers both new and restored pages.
        FilterTabFragment fragment = (FilterTabFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }
}
