/*
 * Draws each of five stars in the empty paint, then clips a left part of the same star and draws
 * it again in the filled paint. setRating clamps the value, and every onDraw reads it again.
 */
package com.pridevo.unifi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Five stars, filled from the left up to the rating (0 to 5, fractions filling part of a star).
 */
public class SimpleRatingBar extends View {
    private static final int STARS = 5;
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating;

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        emptyPaint.setColor(0xFFDDDDDD);
        filledPaint.setColor(0xFFFFB300);
    }

    public void setRating(float rating) {
        // Clamped to 0..5, so -1 becomes 0 and 7.5 becomes 5; invalidate asks for a redraw.
        this.rating = Math.max(0, Math.min(STARS, rating));
        invalidate();
    }

    public float getRating() {
        return rating;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is five 16 dp squares in a row plus padding; resolveSize lets the
        // parent's measure spec limit or override it.
        int starSize = (int) (16 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(starSize * STARS + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(starSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Each star takes the smaller of a fifth of the inner width and the inner height, so stars
        // stay square and fit both ways.
        float size = Math.min(width / STARS, getHeight() - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < STARS; i++) {
            float left = getPaddingLeft() + i * size;
            buildStar(left + size / 2, getPaddingTop() + size / 2, size / 2);
            canvas.drawPath(star, emptyPaint);
            // The share of this star to fill: with rating 2.5, stars 0 and 1 get 1, star 2 gets
            // 0.5 and stars 3 and 4 get 0.
            float fill = Math.max(0, Math.min(1, rating - i));
            if (fill > 0) {
                // save and restore keep this clip from cutting off the stars drawn after it.
                canvas.save();
                canvas.clipRect(left, getPaddingTop(), left + size * fill, getPaddingTop() + size);
                canvas.drawPath(star, filledPaint);
                canvas.restore();
            }
        }
    }

    private void buildStar(float cx, float cy, float outer) {
        star.reset();
        float inner = outer * 0.4f;
        // Ten vertices alternate outer and inner radius in 36 degree steps, starting straight up
        // at minus 90 degrees.
        for (int point = 0; point < 10; point++) {
            float r = point % 2 == 0 ? outer : inner;
            double angle = Math.PI / 5 * point - Math.PI / 2;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (point == 0) star.moveTo(x, y); else star.lineTo(x, y);
        }
        star.close();
    }
}
