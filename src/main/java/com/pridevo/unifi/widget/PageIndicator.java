/*
 * Draws a row of paging dots, the dot at activeIndex at full radius and the others at a smaller
 * one. Sizes are converted from dips to pixels at construction; setCount remeasures and redraws,
 * while setActiveIndex only redraws. In the layout editor five dots are shown.
 */
package com.pridevo.unifi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pridevo.unifi.R;

public class PageIndicator extends View
{
  private int activeIndex;
  private Paint activePaint;
  private int count;
  private int dotRadius;
  private Paint inactivePaint;
  private int inactiveRadius;
  private int spacing;
  
  public PageIndicator(Context context) {
    super(context);
    initialize();
  }
  
  public PageIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }
  
  public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize();
  }
  
  private void initialize()
  {
    dotRadius = dipToPixel(4);
    inactiveRadius = dipToPixel(2);
    // The gap between dots is three full radii, 12 dp with the 4 dp radius.
    spacing = (3 * dotRadius);
    
    // Flag 1 turns on anti-aliasing.
    inactivePaint = new Paint(1);
    inactivePaint.setStyle(Paint.Style.FILL);
    inactivePaint.setColor(ContextCompat.getColor(getContext(), R.color.intro_circle_color));
    
    activePaint = new Paint(1);
    activePaint.setStyle(Paint.Style.FILL);
    activePaint.setColor(ContextCompat.getColor(getContext(), R.color.intro_circle_color));
    if (isInEditMode()) {
      count = 5;
    }
  }
  
  public int dipToPixel(int dip)
  {
    // Unit 1 is dip; the pixel result is truncated to an int.
    return (int)TypedValue.applyDimension(1, dip, getResources().getDisplayMetrics());
  }
  
  protected void onDraw(Canvas canvas)
  {
    for (int i = 0; i < count; i++)
    {
      int x = dotRadius;
      if (i > 0) {
        // Each step is a full diameter plus spacing, so with a 4 dp radius the centers sit at 4,
        // 24 and 44 dp.
        x += i * (dotRadius * 2 + spacing);
      }
      Paint p = activeIndex == i ? activePaint : inactivePaint;
      // Every dot is centered at y equal to dotRadius, so only the active dot fills the full
      // height.
      int r = activeIndex == i ? dotRadius : inactiveRadius;
      canvas.drawCircle(x, dotRadius, r, p);
    }
  }
  
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Width is count diameters plus count minus one gaps: three dots at 4 dp give 24 plus 24, or
    // 48 dp, with a height of 8 dp.
    setMeasuredDimension(dotRadius * 2 * count + spacing * (count - 1), dotRadius * 2);
  }
  
  public void setActiveIndex(int index) {
    activeIndex = index;
    invalidate();
  }
  
  public void setCount(int count) {
    this.count = count;
    requestLayout();
    invalidate();
  }
}
