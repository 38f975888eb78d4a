package com.pridevo.unifi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.pridevo.unifi.R;

/**
 * Background of the tablet filter panel, which slides down from the top: a sheet in the primary
 * colour (as the phone's filter screen, under the panel's white titles) whose bottom corners are
 * rounded, with a soft shadow below it.
 */
public class FilterPanelBackground extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float radius;

    public FilterPanelBackground(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        radius = 8 * density;
        paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
        paint.setShadowLayer(4 * density, 0, 2 * density, 0x40000000);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        path.reset();
        // Top corners square, bottom corners rounded.
        float[] radii = {0, 0, 0, 0, radius, radius, radius, radius};
        path.addRoundRect(new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom - radius / 2), radii, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
