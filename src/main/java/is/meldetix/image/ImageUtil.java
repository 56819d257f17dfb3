/*
 * Decodes images from bytes with the AWT Toolkit. It blocks on a MediaTracker until decoding ends,
 * so that width and height are known when a method returns. scale shrinks an image to fit a square
 * bound, and saveImageJPG hands the image to JpegEncoder. All methods use one hidden component as
 * tracker host and image observer.
 */
package is.meldetix.image;

import is.meldetix.io.ByteArrayInputStreamEx;
import is.meldetix.io.ByteArrayOutputStreamEx;
import is.meldetix.util.Util;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.ReplicateScaleFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ImageUtil er notað til að meðhöndla myndir.
 */
public final class ImageUtil extends Component {
	/**
	 * This single instance is the MediaTracker host and ImageObserver for every method; the
	 * private constructor allows no other.
	 */
	private static final Component comp = new ImageUtil();

	private ImageUtil() {
		super();
	}

	/**
	 * The first length bytes of imagedata are decoded.
	 */
	public static final Image getImage(byte[] imagedata, int length) {
		Toolkit tk = Toolkit.getDefaultToolkit();
		Image image = tk.createImage(imagedata, 0, length);
		MediaTracker media = new MediaTracker(comp);
		media.addImage(image, 0);
		try {
			// Blocks until the image is fully decoded, so the width and height are known on
			// return. An interrupt ends the wait early, which can return a partly loaded image; the
			// interrupt flag is set again for the caller.
			media.waitForID(0);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return image;
	}

	public static final Image getImage(InputStream in) throws IOException {
		Toolkit tk = Toolkit.getDefaultToolkit();
		byte[] buffer = null;
		int size = 0;

		// The backing array of a ByteArrayInputStreamEx is used directly from index 0 up to its
		// count, without copying, even if part of the stream was already read.
		if (in instanceof ByteArrayInputStreamEx) {
			ByteArrayInputStreamEx pin = (ByteArrayInputStreamEx)in;
			buffer = pin.getBuffer();
			size = pin.size();
		} else {
			size = in.available();
			// available may report 0, so 4096 is only a starting capacity; the output buffer grows
			// as the stream is copied.
			if (size == 0) size = 4096;
			ByteArrayOutputStreamEx out = new ByteArrayOutputStreamEx(size);
			Util.writeStream(in, out);
			buffer = out.getBuffer();
			// The buffer can be longer than the data written, so only the written count is
			// decoded.
			size = out.size();
		}

		Image image = tk.createImage(buffer, 0, size);
		MediaTracker media = new MediaTracker(comp);
		media.addImage(image, 0);
		try {
			media.waitForID(0);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return image;
	}

	public static final int getWidth(Image image) {
		return image.getWidth(comp);
	}

	public static final int getHeight(Image image) {
		return image.getHeight(comp);
	}

	public static final Image scale(Image source, int pixels) {
		int w = source.getWidth(comp);
		int h = source.getHeight(comp);
		// An image already within the bound on both sides is returned unchanged, not copied.
		if ((w <= pixels) && (h <= pixels)) return source;
		// Both sides are scaled by bound over the longer side, e.g. 800x600 with pixels 100 gives
		// 0.125, so 100x75.
		double x = (h > w) ? h : w;
		x = ((double)pixels)/x;
		w = (int)(w*x);
		h = (int)(h*x);

		// A thin image can round to zero, e.g. 1000x2 scaled to 100 gives a height of 0.2, cast to
		// 0 and raised to 1.
		w = w < 1 ? 1 : w;
		h = h < 1 ? 1 : h;

		// ReplicateScaleFilter copies or drops pixels without smoothing.
		ImageFilter replicate = new ReplicateScaleFilter(w, h);
		ImageProducer prod = new FilteredImageSource(source.getSource(), replicate);
		Image image = comp.createImage(prod);
		MediaTracker media = new MediaTracker(comp);
		media.addImage(image, 0);
		try {
			media.waitForID(0);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return image;
	}

	public static final void saveImageJPG(Image source, OutputStream out, int quality) {
		JpegEncoder jpg = new JpegEncoder(source, quality, out);
		jpg.Compress();
	}
}
