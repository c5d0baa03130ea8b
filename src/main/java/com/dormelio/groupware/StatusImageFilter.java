package com.dormelio.groupware;

import com.dormelio.util.Debug;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;

/**
 * A filter that colors all the pixels of a Rectangular region of an image
 * with a specific color.
 *
 */
public class StatusImageFilter extends ImageFilter {
	/** The rectangular area of the image to tag with the special color. */
	Rectangle status;

	/** The actual color used for the pixels of the rectangle. */
	int tag;

	/**
	 * The default color model. Pixels are decoded into this model and sent
	 * on to the consumer in it.
	 */
	static ColorModel dftModel = ColorModel.getRGBdefault();

	/**
	 * Create a new status image filter to use the specified color in the
	 * specified rectangular region of the image being filtered. This filter
	 * can be used with<br>
	 * <pre><code>
     *     Image newImage = Toolkit.getDefaultToolkit().createImage(
     *         new FilteredImageSource(image.getSource(),
     *                                 new StatusImageFilter(Color...getRGB(), x, y, width, height)));
     *
     * </code></pre>
	 *
	 * @param tagColor the 4 color components 0xAARRGGBB to use for the area
	 *  of the tagged rectangle.
	 * @param x  the left coordinate of the tagged rectangular region.
	 * @param y  the top coordinate of the tagged rectangular region.
	 * @param w  the width of the tagged rectangular region.
	 * @param h  the height of the tagged rectangular region.
	 */
	public StatusImageFilter(int tagColor, int x, int y, int w, int h) {
		// The tagged region is in image coordinates, the same coordinates as the x and y of each
		// pixel block passed to setPixels.
		status = new Rectangle(x, y, w, h);
		// The tag replaces each pixel whole, alpha included, so the tagged area takes exactly this
		// ARGB value.
		tag = tagColor;
	}


	/**
	 * Determine the color model used in this image. Note that we force
	 * the model to be the default RGB color model in this implementation.
	 *
	 * @param cm the color model reported by the image producer.
	 */
	@Override
	public void setColorModel(ColorModel cm) {
		// Tell the consumer that the pixels always arrive in the default
		// ARGB format, whatever the producer reports.

		consumer.setColorModel(dftModel);
	}


	/**
	 * Process a block of pixels of the image and fill the specified rectangular
	 * region with a specific color. This version handles the integer color
	 * model pixels.
	 *
	 * @param x      the left coordinate of the rectangle of pixels being given.
	 * @param y      the top coordinate of the rectangle of pixels being given.
	 * @param width  the width of the rectangle of pixels being given.
	 * @param height the height of the rectangle of pixels being given.
	 * @param model  the color model that represents the pixel values
	 *  specified in the <code>pixels</code> array.
	 * @param pixels     the array of pixels that represent the current rectangle
	 *  region being received.
	 * @param offset the index of the first pixel represented within the
	 *  <code>pixels</code> array.
	 * @param scansize   the number of pixels in the pixel array per row of
	 *  pixels in this block.
	 */
	@Override
	public void setPixels(int x, int y, int width, int height, ColorModel model,
						  int pixels[], int offset, int scansize) {
		// If the producer didn't encode the pixels in our desired format,
		// translate them in place to the default model before tagging.

		Rectangle rect = new Rectangle(x, y, width, height);

		// Conversion happens into a copy of the producer's array. Afterwards every pixel in the block
		// is default ARGB, which matches the model passed to the consumer below.
		if (!model.equals(dftModel)) {
			// Our model is not the same as the color model of the producer
			// so we have to translate the pixels.

			int rgb[] = new int[pixels.length];
			for (int row = 0; row<height; row++)
			for (int i = offset+(row*scansize), lim = i+width; i<lim; i++) {
				try {
					rgb[i] = model.getRGB(pixels[i]);
				} catch (Throwable t) {
					Debug.exception(this, "setPixels", t, true,
									"Error decoding pixel value "+pixels[i]);
					// A pixel that cannot be decoded becomes 0. In the default model that is fully
					// transparent black.
					rgb[i] = 0;
				}
			}
			pixels = rgb;
		}

		// Find any intersection with the tagged rectangular region and
		// tag that part with our color. The intersection is a rectangle
		// which is the portion of the tagged region covered by the current
		// pixel block.

		if (rect.intersects(status)) {
			// The intersection is in image coordinates, but the array is laid out relative to the
			// block origin.
			Rectangle region = rect.intersection(status);

			int xlim = region.x+region.width;
			int ylim = region.y+region.height;

			for (int x1 = region.x; x1<xlim; x1++)
				for (int y1 = region.y; y1<ylim; y1++) {
					// For example, a block at x=10, y=20 with offset 0 and scansize 100 puts image
					// pixel (12,21) at index 0+(1*100)+2 = 102.
					int loc = offset+(((y1-y)*scansize)+x1-x);

					if (loc<0 || loc>=pixels.length)
						Debug.error(this, "setPixels",
									"Index out of range: "+loc+
									" length="+pixels.length);

					// The tag is written after any conversion, so tagged pixels are never passed
					// through a foreign color model.
					pixels[loc] = tag;
				}
		}

		// Now finally we pass the filtered pixel block along with our
		// desired model to the next filter in our image filter chain.

		consumer.setPixels(x, y, width, height, dftModel, pixels, offset,
						   scansize);
	}


	/**
	 * Process a block of pixels of the image and fill the specified rectangular
	 * region with a specific color. This version handles the other 8 bit
	 * model pixels.
	 *
	 * @param x      the left coordinate of the rectangle of pixels being given.
	 * @param y      the top coordinate of the rectangle of pixels being given.
	 * @param width  the width of the rectangle of pixels being given.
	 * @param height the height of the rectangle of pixels being given.
	 * @param model  the color model that represents the pixel values
	 *  specified in the <code>pixels</code> array.
	 * @param pixels     the array of pixels that represent the current rectangle
	 *  region being received.
	 * @param offset the index of the first pixel represented within the
	 *  <code>pixels</code> array.
	 * @param scansize   the number of pixels in the pixel array per row of
	 *  pixels in this block.
	 */
	@Override
	public void setPixels(int x, int y, int width, int height, ColorModel model,
						  byte pixels[], int offset, int scansize) {

		// Translate the byte pixels into an integer array in the default
		// model and pass it through the other overloaded entry point.

		int rgb[] = new int[pixels.length];
		// The array has the same length as the byte array, so the offset and scansize given by the
		// producer still address the same pixels. Entries before the offset stay 0 and are never
		// read.
		int pix;

		for (int i = offset; i<rgb.length; i++) {
			// Java bytes are signed, so the mask turns, for example, byte -1 into index 255 rather
			// than -1.
			pix = pixels[i]&0xFF;

			try {
				rgb[i] = model.getRGB(pix);
			} catch (Throwable t) {
				Debug.exception(this, "setPixels", t, true,
								"Error decoding pixel value "+pix);
				// An undecodable byte becomes 0, fully transparent black, as in the integer
				// version.
				rgb[i] = 0;
			}
		}

		// Passing dftModel makes the integer overload skip conversion and only tag the rectangle
		// and forward the pixels.
		setPixels(x, y, width, height, dftModel, rgb, offset, scansize);
	}

}
// Class StatusImageFilter
