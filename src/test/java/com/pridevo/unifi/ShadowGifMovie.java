/*
 * Decodes a whole GIF at once in decodeStream, producing one full-screen bitmap per frame and each
 * frame's end time. These are stored on the shadow of a Movie built through its long-argument
 * constructor. width, height and duration then answer from that stored state. setTime records the
 * playback position, and draw picks the frame whose time span contains that position.
 */
package com.pridevo.unifi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the OS's GIF decoder behind {@link Movie}, which Robolectric lacks (decodeStream
 * gives null): decodes the GIF's frames with the JDK's image readers. Used by LaunchApp.
 */
@Implements(Movie.class)
public class ShadowGifMovie {
  private final List<Bitmap> frames = new ArrayList<>();
  private final List<Integer> ends = new ArrayList<>(); // end of each frame, ms from the start
  private int width;
  private int height;
  private int time;

  @Implementation
  protected static Movie decodeStream(InputStream is) {
    try (ImageInputStream in = ImageIO.createImageInputStream(is)) {
      // next() takes the first GIF reader the JDK registers.
      ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
      reader.setInput(in);
      Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
      ShadowGifMovie shadow = Shadow.extract(movie);
      // The logical screen descriptor gives the full canvas size. Each frame can be smaller than
      // that and is placed at its own offset.
      IIOMetadataNode screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
      shadow.width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
      shadow.height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
      // each frame is drawn over the previous ones, at its offset in the logical screen
      BufferedImage image = new BufferedImage(shadow.width, shadow.height, BufferedImage.TYPE_INT_ARGB);
      int end = 0;
      // getNumImages(true) reads through the whole stream to count the frames.
      for (int i = 0; i < reader.getNumImages(true); i++) {
        org.w3c.dom.Node meta = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
        IIOMetadataNode place = child(meta, "ImageDescriptor");
        IIOMetadataNode control = child(meta, "GraphicControlExtension");
        // Every frame is drawn onto the same image, so pixels it leaves transparent keep the
        // earlier frames' colours.
        image.getGraphics().drawImage(reader.read(i), Integer.parseInt(place.getAttribute("imageLeftPosition")),
            Integer.parseInt(place.getAttribute("imageTopPosition")), null);
        // delayTime is in hundredths of a second, so multiplying by 10 gives milliseconds, and a
        // frame without a control extension adds nothing. For example, delays of 10 and 20 give
        // end times of 100 and 300.
        end += control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;
        // getRGB copies the composite as it stands now, so drawing later frames onto the image
        // doesn't change this bitmap.
        shadow.frames.add(Bitmap.createBitmap(image.getRGB(0, 0, shadow.width, shadow.height, null, 0, shadow.width),
            shadow.width, shadow.height, Bitmap.Config.ARGB_8888));
        shadow.ends.add(end);
      }
      return movie;
    } catch (IOException e) {
      // A stream that can't be read gives null.
      return null;
    }
  }

  private static IIOMetadataNode child(org.w3c.dom.Node tree, String name) {
    return (IIOMetadataNode) ((IIOMetadataNode) tree).getElementsByTagName(name).item(0);
  }

  @Implementation
  protected int width() {
    return width;
  }

  @Implementation
  protected int height() {
    return height;
  }

  @Implementation
  protected int duration() {
    return ends.get(ends.size() - 1);
  }

  @Implementation
  protected boolean setTime(int time) {
    // Returns true only when the position actually changes.
    boolean changed = this.time != time;
    this.time = time;
    return changed;
  }

  @Implementation
  protected void draw(Canvas canvas, float x, float y, Paint paint) {
    int frame = 0;
    while (frame < frames.size() - 1 && time >= ends.get(frame)) frame++;
    canvas.drawBitmap(frames.get(frame), x, y, paint);
  }
}
