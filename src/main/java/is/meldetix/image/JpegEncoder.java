package is.meldetix.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image as a JPEG of the given quality (0-100) to a stream, through javax.imageio; needs
 * no display.
 */
public final class JpegEncoder {
	private Image image;
	private int quality;
	private OutputStream out;

	/**
	 * Only keeps the references. Nothing is read or written until Compress.
	 */
	public JpegEncoder(Image image, int quality, OutputStream out) {
		this.image = image;
		this.quality = quality;
		this.out = out;
	}

	public final void Compress() {
		// An image the toolkit cannot decode (an SVG, say) has the size -1: it gives a 1x1 preview
		int w = Math.max(1, image.getWidth(null));
		int h = Math.max(1, image.getHeight(null));
		// JPEG has no alpha channel, so transparent parts become white
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.drawImage(image, 0, 0, null);
		g.dispose();
		// next() throws NoSuchElementException when no JPEG writer is registered.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		try {
			ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// Clamps to 0-100, then maps to 0.0-1.0, so 75 gives 0.75 and 150 gives 1.0.
			param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
			writer.write(null, new IIOImage(rgb, null, null), param);
			// The image stream is flushed but not closed, so out stays open for the caller.
			ios.flush();
		} catch (IOException e) {
			// The IOException is rethrown unchecked, with its message only.
			throw new IllegalStateException(e.getMessage());
		} finally {
			writer.dispose();
		}
	}
}
