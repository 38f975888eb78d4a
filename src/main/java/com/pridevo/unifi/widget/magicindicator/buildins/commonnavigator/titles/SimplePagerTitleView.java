/*
 * Swaps the text colour on selection. onSelected paints clipColor, and onDeselected restores
 * normalColor, which follows every public setTextColor call.
 */
package com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * A centred one-line tab title: in clipColor while selected, in the colour set with setTextColor
 * otherwise.
 */
public class SimplePagerTitleView extends TextView implements IPagerTitleView {
    private int normalColor;
    private int clipColor;

    public SimplePagerTitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setSingleLine();
        normalColor = getCurrentTextColor();
        // clipColor starts equal to the current colour, so selecting a tab changes nothing until
        // setClipColor is called.
        clipColor = normalColor;
    }

    @Override
    public void setTextColor(int color) {
        normalColor = color;
        super.setTextColor(color);
    }

    public int getClipColor() {
        return clipColor;
    }

    public void setClipColor(int clipColor) {
        this.clipColor = clipColor;
    }

    @Override
    public void onSelected(int index, int totalCount) {
        // Calls super directly so the selected colour does not overwrite normalColor.
        super.setTextColor(clipColor);
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        super.setTextColor(normalColor);
    }
}
