package is.meldetix.image;

import static org.junit.Assert.assertEquals;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The preview path of stored images: decode, scale and save as JPEG, without a display. */
public class ImageUtilTest
{
	@Test
	public void scaledImageIsSavedAsJpeg() throws Exception
	{
		BufferedImage src = new BufferedImage(80,40,BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(src,"png",png);
		Image image = ImageUtil.getImage(new ByteArrayInputStream(png.toByteArray()));
		Image scaled = ImageUtil.scale(image,40);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageUtil.saveImageJPG(scaled,jpg,60);
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(jpg.toByteArray()));
		assertEquals(40,back.getWidth());
		assertEquals(20,back.getHeight());
	}
}
