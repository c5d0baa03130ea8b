package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Image processing utilities
 */
public class ImageUtilities
{
  /**
   * Bounds of the compression argument passed to createPNGImage.
   */
  public static final int MIN_PNG_COMPRESSION = 0;

  public static final int MAX_PNG_COMPRESSION = 9;

  //do not instantiate
  private ImageUtilities()
  {
  }

  /**
   * Utility function to determine the square distance between two RGB values.
   * <p/>
   * @param pixel1 the first pixel.
   * @param pixel2 the second pixel.
   * @return the square distance using 24 bit precision.
   */
  public static int pixelDistance2(int pixel1, int pixel2)
  {
    // Alpha bits are ignored, so only the three 8-bit colour channels count. For 0x102030 against
    // 0x132030 the red difference is 3, giving 9. clipImage and boundArea still treat that as a
    // match because they require more than 9. Each channel difference is at most 255, so the sum
    // stays at or below 195075 and cannot overflow.
    int dRed = ((pixel1 >> 16) & 255) - ((pixel2 >> 16) & 255);
    int dGrn = ((pixel1 >> 8) & 255) - ((pixel2 >> 8) & 255);
    int dBlu = (pixel1 & 255) - (pixel2 & 255);

    return dRed * dRed + dGrn * dGrn + dBlu * dBlu;
  }

  /**
   * Clips the foreground pixels to the region that differs from the
   * background, erasing (making transparent) any pixels in the foreground
   * matching this background.
   * <p/>
   * @param foreground the foreground array of pixels
   * @param background the background array of pixels
   * @param area       the requested clip area within the images.
   * @param opaque     return value for whether the result image has any
   *                   transparent pixels.
   * @return a new Image object of the requested area
   */
  public static Image clipImage(int[] foreground, int[] background, Rectangle area, boolean[] opaque)
  {
    boolean isOpaque = true;
    // boundArea reads area.x and area.y as the first column and row to scan, and area.width and
    // area.height as the exclusive right and bottom edges. The area must therefore start at the
    // origin and span the whole image. Both arrays must be area.width by area.height, stored row
    // by row.
    area.setLocation(0, 0);
    Dimension dim = new Dimension(area.width, area.height);
    // After this, area is the tight box around the differing pixels, and dim keeps the full row
    // stride. If every pixel matches, area becomes 0 by 0 and the result image is empty.
    boundArea(background, foreground, dim, area);

    // Capture the array 
    int[] output = new int[area.width * area.height];
    for (int y = 0; y < area.height; y++) {
      for (int x = 0; x < area.width; x++) {
        int dstIndex = y * area.width + x;
        // Source rows are dim.width long, not area.width, because the arrays still hold the whole
        // image.
        int srcIndex = (y + area.y) * dim.width + (x + area.x);

        // Check if the pixel matched the background and set alpha accordingly
        int alphaValue;
        final int MIN_DISTANCE_THRESHOLD = 9; // measured in square RGB units
        // Matching pixels become fully transparent. Every other pixel is forced fully opaque,
        // whatever alpha the foreground had.
        if (pixelDistance2(background[srcIndex], foreground[srcIndex]) > MIN_DISTANCE_THRESHOLD) {
          alphaValue = 255;
        } else {
          alphaValue = 0;
          isOpaque = false;
        }
        output[dstIndex] = (foreground[srcIndex] & 0x00FFFFFF) | (alphaValue << 24);
      }
    }

    Image resultImage =
            Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(area.width, area.height, output, 0, area.width));

    // Only the first element is written, and only when the caller supplied a non-empty array.
    if (opaque != null && opaque.length > 0) {
      opaque[0] = isOpaque;
    }

    return resultImage;
  }

  /**
   * Returns an image that encloses the content of the foreground image.  The
   * calculations for trimming are based on the alpha values of the pixels;
   * fully transparent border rows and columns are removed.
   *
   * @param foreground the foreground array of pixels.
   * @param area       the requested clip area within the images.
   * @return a new Image object of the requested area.
   */
  public static Image clipImage(int[] foreground, Rectangle area)
  {
    // Here area keeps its x and y as starting edges. Its width and height must equal the image
    // size, since they become both the scan limits and the row stride. Pixels are copied with
    // their own alpha, and only borders whose alpha is zero in every pixel are trimmed.
    Dimension dim = new Dimension(area.width, area.height);
    findOccupiedArea(foreground, dim, area);

    // Capture the array
    int[] output = new int[area.width * area.height];
    for (int y = 0; y < area.height; y++) {
      for (int x = 0; x < area.width; x++) {
        int dstIndex = y * area.width + x;
        int srcIndex = (y + area.y) * dim.width + (x + area.x);
        output[dstIndex] = foreground[srcIndex];
      }
    }

    Image resultImage =
            Toolkit.getDefaultToolkit().createImage(
                    new MemoryImageSource(area.width, area.height, output, 0, area.width));

    return resultImage;
  }

  /**
   * Finds the maximum area covered by the foreground when compared to the
   * background.  Areas inside the foreground area which match the background
   * color are ignored
   *
   * @param foreground the foreground image array idata encoded as 0xAARRGGBB
   * @param background the background image array data encoded as 0xAARRGGBB
   * @param dim        the width and height of the two images represented by the
   *                   input arrays
   * @param area       the area to reduce idtrim the images to the occupied area.
   */
  public static void boundArea(int[] background, int[] foreground, Dimension dim, Rectangle area)
  {
    // Find all foreground pixels that are different from the background and
    // calculate the minimum enclosing rectangle.
    final int MIN_DISTANCE_THRESHOLD = 9; // measured in square RGB units
    // While the four scans run, area.height and area.width act as exclusive bottom and right
    // edges. They are turned back into a size only at the end. The left and right scans cover just
    // the rows the top and bottom scans kept, so that order must stay.
    eraseTop: while (area.y < area.height) {
      for (int x = 0; x < dim.width; x++) {
        int index = area.y * dim.width + x;
        if (pixelDistance2(background[index], foreground[index]) > MIN_DISTANCE_THRESHOLD) {
          break eraseTop;
        }
      }
      area.y++;
    }

    eraseBottom: while (area.height > area.y) {
      for (int x = 0; x < dim.width; x++) {
        int index = (area.height - 1) * dim.width + x;
        if (pixelDistance2(background[index], foreground[index]) > MIN_DISTANCE_THRESHOLD) {
          break eraseBottom;
        }
      }
      area.height--;
    }

    eraseLeft: while (area.x < dim.width) {
      for (int y = area.y; y < area.height; y++) {
        int index = y * dim.width + area.x;
        if (pixelDistance2(background[index], foreground[index]) > MIN_DISTANCE_THRESHOLD) {
          break eraseLeft;
        }
      }
      area.x++;
    }

    eraseRight: while (area.width > area.x) {
      for (int y = area.y; y < area.height; y++) {
        int index = y * dim.width + (area.width - 1);
        if (pixelDistance2(background[index], foreground[index]) > MIN_DISTANCE_THRESHOLD) {
          break eraseRight;
        }
      }
      area.width--;
    }

    // Example: take a 10 by 8 image whose differing pixels occupy rows 2 to 5 and columns 3 to 6.
    // The scans leave y=2, bottom 6, x=3 and right 7, which become height 4 and width 4.
    area.height -= area.y;
    area.width -= area.x;
  }

  /**
   * Finds the minimum area enclosing all pixels of the image that are not
   * fully transparent.
   * </p>
   *
   * @param imageBytes the foreground image array
   * @param dim        the width and height of the image represented by the
   *                   input array
   * @param area       the area to reduce idtrim the images to the occupied area.
   */
  public static void findOccupiedArea(int[] imageBytes, Dimension dim, Rectangle area)
  {
    // Find all pixels with a non-zero alpha value and calculate the minimum
    // enclosing rectangle.
    eraseTop: while (area.y < area.height) {
      for (int x = 0; x < dim.width; x++) {
        int index = area.y * dim.width + x;
        // A pixel counts as occupied when its alpha byte is non-zero, regardless of colour. The
        // edge rules of boundArea apply, and a fully transparent image yields a 0 by 0 area.
        if ((imageBytes[index] & 0xFF000000) != 0) {
          break eraseTop;
        }
      }
      area.y++;
    }

    eraseBottom: while (area.height > area.y) {
      for (int x = 0; x < dim.width; x++) {
        int index = (area.height - 1) * dim.width + x;
        if ((imageBytes[index] & 0xFF000000) != 0) {
          break eraseBottom;
        }
      }
      area.height--;
    }

    eraseLeft: while (area.x < dim.width) {
      for (int y = area.y; y < area.height; y++) {
        int index = y * dim.width + area.x;
        if ((imageBytes[index] & 0xFF000000) != 0) {
          break eraseLeft;
        }
      }
      area.x++;
    }

    eraseRight: while (area.width > area.x) {
      for (int y = area.y; y < area.height; y++) {
        int index = y * dim.width + (area.width - 1);
        if ((imageBytes[index] & 0xFF000000) != 0) {
          break eraseRight;
        }
      }
      area.width--;
    }

    area.height -= area.y;
    area.width -= area.x;
  }

  public static byte[] createPNGImage(Image renderedImage, int compression)
  {
    byte[] bytesCompressed = null;
    try {
      // Any failure is printed and null is returned, so callers must check for null.
      PngEncoder encoder = new PngEncoder(renderedImage, true, 0, compression);
      bytesCompressed = encoder.pngEncode(true);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return bytesCompressed;
  }

  public static byte[] createJPEGImage(Image renderedImage, int quality)
  {
    byte[] bytesCompressed = null;
    // Throwable is caught so that errors from the Jimi writer also end in a null result instead of
    // propagating. Closing a ByteArrayOutputStream does not prevent toByteArray.
    try {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      JPGOptions jopts = new JPGOptions();
      jopts.setQuality(quality);
      JimiWriter jw = Jimi.createJimiWriter("image/jpeg", bo);
      jw.setOptions(jopts);
      jw.setSource(renderedImage);
      jw.putImage(bo);
      bo.flush();
      bo.close();
      bytesCompressed = bo.toByteArray();
    }
    catch (Throwable x) {
      x.printStackTrace();
      bytesCompressed = null;
    }
    return bytesCompressed;
  }

  /**
   * make an image from the given byte array
   *
   * @param mime       is the mimetype of the image to make
   * @param imageBytes is the byte array of the image
   * @return the Image object or null
   */
  public static Image makeImage(String mime, byte[] imageBytes)
  {
    Image image = null;

    try {
      // GIF goes through the AWT toolkit, and every other type is decoded by Jimi using the given
      // mime string. A null mime throws here and ends in a null return. So does any decoding
      // exception or a failed wait for the pixels.
      if (mime.equals("image/gif")) {
        image = Toolkit.getDefaultToolkit().createImage(imageBytes);
      } else {
        image = com.sun.jimi.core.Jimi.getImage(new ByteArrayInputStream(imageBytes), mime);
      }
      if (!Utils.waitForImage(image)) {
        image = null;
      }
    } catch (Exception ex) {
      image = null;
    }

    return image;
  }

  /**
   * make an image from the given byte array
   *
   * @param imageBytes is the byte array of the image
   * @return the Image object or null
   */
  public static Image makeImage(byte[] imageBytes, String fileName)
  {
    Image image = null;

    try {
      // The type is chosen from the file name alone, never from the bytes.
      String mimeType = ImageFileFilter.getMimeType(fileName);

      image = com.sun.jimi.core.Jimi.getImage(new ByteArrayInputStream(imageBytes), mimeType);
      if (!Utils.waitForImage(image)) {
        image = null;
      }
    } catch (Exception ex) {
      image = null;
    }

    return image;
  }

  /**
   * get the image array for the given image
   *
   * @param image is the image to extract
   * @return the array
   */
  public static int[] getImageArray(Image image)
  {
    // The image must already be loaded, because getWidth and getHeight return -1 while the size is
    // unknown. Pixels come back as default RGB, 0xAARRGGBB, the layout the clipping methods
    // expect.
    int imgW = image.getWidth(null);
    int imgH = image.getHeight(null);
    int[] imageArray = new int[imgW * imgH];
    PixelGrabber imagegrabber = new PixelGrabber(image, 0, 0, imgW, imgH,
                                                 imageArray, 0, imgW);
    try {
      imagegrabber.grabPixels();
    } catch (InterruptedException ex) {
      Debug.exception(ImageUtilities.class, "getImageArray", ex, true);
    }

    return imageArray;
  }

  /**
   * get a PICT image for the given data
   *
   * @param is is the PICT image data stream
   * @return the Image object or null
   */
  public static Image getPictImage(InputStream is)
  {
    try {
      // The data is taken in a single read of the size available() reports, so the stream must
      // hold the whole PICT data up front. These bytes carry no 512-byte file header; padHeader
      // adds one before conversion.
      int length = is.available();
      byte[] imageBytes = new byte[length];
      is.read(imageBytes);
      byte[] paddedImageBytes = PICTImporter.padHeader(imageBytes);
      Image image = PICTImporter.convertPICT(paddedImageBytes);
      return image;
    } catch (Exception ex) {
      Debug.exception(ImageUtilities.class, "getPictImage", ex, true);
      return null;
    }
  }
}
