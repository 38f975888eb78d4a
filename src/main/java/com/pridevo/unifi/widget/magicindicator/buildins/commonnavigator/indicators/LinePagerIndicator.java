/*
 * Draws a bar that follows the pager. onPositionDataProvide stores the tabs' rectangles. Each
 * onPageScrolled call works out the bar's left and right edges between the current tab and the
 * next, then invalidates, and onDraw paints that RectF. The RectF starts at zero, so nothing shows
 * until both calls have run.
 */
package com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.pridevo.unifi.widget.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * A rounded bar under the selected tab, lineHeight tall, yOffset above the bottom, sliding with
 * the pager; its colour is the first of setColors.
 */
public class LinePagerIndicator extends View implements IPagerIndicator {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF line = new RectF();
    private List<Rect> positions = new ArrayList<>();
    private float lineHeight;
    private float roundRadius;
    private float yOffset;

    public LinePagerIndicator(Context context) {
        super(context);
        // The default height is 3 dp in pixels, so on a density of 2 it is 6 px.
        lineHeight = 3 * context.getResources().getDisplayMetrics().density;
    }

    public float getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public float getRoundRadius() {
        return roundRadius;
    }

    public void setRoundRadius(float roundRadius) {
        this.roundRadius = roundRadius;
    }

    public float getYOffset() {
        return yOffset;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public void setColors(Integer... colors) {
        if (colors.length > 0) {
            paint.setColor(colors[0]);
        }
    }

    @Override
    public void onPositionDataProvide(List<Rect> titlePositions) {
        // Keeps the given list itself, so later changes to it show on the next scroll.
        positions = titlePositions;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset) {
        if (positions.isEmpty()) {
            return;
        }
        // Both indices are clamped into the list, so on the last tab next equals current and the
        // bar stays put whatever the offset.
        Rect current = positions.get(Math.max(0, Math.min(position, positions.size() - 1)));
        Rect next = positions.get(Math.max(0, Math.min(position + 1, positions.size() - 1)));
        // Linear interpolation by offset: a current tab at left 0, right 100 and a next tab at
        // left 100, right 220, with offset 0.5, give left 50, right 160.
        line.left = current.left + (next.left - current.left) * positionOffset;
        line.right = current.right + (next.right - current.right) * positionOffset;
        // The height is read at scroll time, so the bar sits yOffset px above the view's bottom
        // edge.
        line.bottom = getHeight() - yOffset;
        line.top = line.bottom - lineHeight;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(line, roundRadius, roundRadius, paint);
    }
}
