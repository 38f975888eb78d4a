/*
 * Plays decoded animated images from raw resources, either one movie set by setMovie or a sequence
 * set by setMovieList whose movies sit in a small LRU cache keyed by resource id. onDraw picks the
 * current movie lazily, sets its time from the uptime clock, draws it scaled, and steps to the
 * next list entry once the current one has run its length. Redraws continue until the summed
 * duration has passed since the first frame. Measurement uses the current frame size, so play only
 * needs to request layout. Detaching evicts the cache and resets all playback state.
 */
package com.pridevo.unifi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.collection.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class GIFView extends View
{
  private Movie               currentMovie = null;
  private LruCache<Integer, Movie> movieCache;
  private List<Integer>       movieIds;
  private Movie               singleMovie;

  /**
   * -1 means not forced; any other value pins every draw to that time and keeps invalidating.
   */
  private int                 forcedTime   = -1;
  private int                 frameHeight;
  private int                 frameIndex;
  private long                frameStartTime;
  private int                 frameWidth;
  private boolean             looping      = false;
  private boolean             animating    = true;
  private boolean             multiFrame   = false;
  private long                loopStartTime;
  private float               scale;
  private int                 totalDuration;

  public GIFView(Context context)
  {
    super(context);
    init();
  }

  public GIFView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public GIFView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }

  public void clearAll()
  {
    movieCache.evictAll();
    reset();
  }

  public void init()
  {
    movieCache = new LruCache<>(3);
    // Draw scale is a quarter of display density, so density 2 draws at 0.5.
    scale = getContext().getResources().getDisplayMetrics().density / 4f;

    setFocusable(true);
  }

  @Override
  protected void onDetachedFromWindow()
  {
    clearAll();
    super.onDetachedFromWindow();
  }

  @Override protected void onDraw(Canvas canvas)
  {
    // A single movie takes precedence over the list, which is read at frameIndex; the layout
    // request picks up the frame size.
    if (currentMovie == null) {
      if (singleMovie != null)
        currentMovie = singleMovie;
      else if (movieCache != null)
        currentMovie = movieCache.get(movieIds.get(frameIndex));
      requestLayout();
    }

    if (currentMovie != null) {
      // Scaling pivots at the horizontal middle of the frame and its top edge.
      canvas.scale(scale, scale, frameWidth / 2, 0);
      if (forcedTime != -1) {
        currentMovie.setTime(forcedTime);
        currentMovie.draw(canvas, 0, 0);
        invalidate();
        return;
      }

      long now = SystemClock.uptimeMillis();
      int duration;
      int relTime;
      // Zero marks a start time not yet taken, so the first draw records both clocks.
      if (frameStartTime == 0) {
        frameStartTime = now;
      }

      if (loopStartTime == 0) {
        loopStartTime = now;
      }

      duration = currentMovie.duration();
      // A movie reporting zero length is timed as one second.
      if (duration == 0) {
        duration = 1000;
      }

      // Non-looping time is clamped so the last frame holds: duration 800 at 1000 ms elapsed draws
      // time 800, while looping would draw 200.
      relTime = (int)(looping ? ((now - frameStartTime) % duration) : (now - frameStartTime));
      if (relTime > duration)
        relTime = duration;
      currentMovie.setTime(relTime);
      currentMovie.draw(canvas, 0, 0);

      // Advances only after the movie's own duration is reached and never past the last entry;
      // zeroing frameStartTime restarts timing for the next movie.
      if (multiFrame && frameIndex < (movieIds.size() - 1) && relTime >= currentMovie.duration()) {
        frameIndex++;
        currentMovie = movieCache.get(movieIds.get(frameIndex));
        frameWidth = currentMovie.width();
        frameHeight = currentMovie.height();
        frameStartTime = 0;
        requestLayout();
      }
      // Redraws stop once the time since loopStartTime reaches totalDuration.
      if (animating && (now - loopStartTime) < totalDuration)
        invalidate();
    }
  }

  @Override protected void onMeasure(int measuredWidth, int measuredHeight)
  {
    setMeasuredDimension(frameWidth, frameHeight);
  }

  public void play()
  {
    requestLayout();
  }

  public void reset()
  {
    singleMovie = null;
    currentMovie = null;
    looping = false;
    animating = true;
    multiFrame = false;
    totalDuration = 0;
    frameIndex = 0;
    frameStartTime = 0;
    loopStartTime = 0;
    clearAnimation();
    destroyDrawingCache();
  }

  public void setMovie(int movieId)
  {
    singleMovie = decodeMovie(movieId);
    frameWidth = singleMovie.width();
    frameHeight = singleMovie.height();
    totalDuration = singleMovie.duration();
    multiFrame = false;
  }

  private Movie decodeMovie(int movieId)
  {
    InputStream in = getContext().getResources().openRawResource(movieId);
    try {
      return Movie.decodeStream(in);
    } finally {
      try {
        in.close();
      } catch (IOException ignored) {
      }
    }
  }

  public void setMovieList(List<Integer> movieIds)
  {
    int movieId;
    Movie movie;

    this.movieIds = movieIds;
    if (movieIds != null && !movieIds.isEmpty()) {
      // The cache grows to hold the whole list, so no entry is evicted during playback.
      if (movieIds.size() > movieCache.maxSize())
        movieCache.resize(movieIds.size());
      for (Iterator<Integer> iterator = this.movieIds.iterator(); iterator.hasNext();) {
        movieId = iterator.next().intValue();
        // Only ids not already cached are decoded; every entry is added to totalDuration.
        movie = movieCache.get(movieId);
        if (movie == null) {
          movie = decodeMovie(movieId);
          movieCache.put(movieId, movie);
        }
        totalDuration += movie.duration();
      }
      // The view takes its size from the first movie in the list.
      frameWidth = movieCache.get(this.movieIds.get(0)).width();
      frameHeight = movieCache.get(this.movieIds.get(0)).height();
      multiFrame = true;
    }
  }
}
