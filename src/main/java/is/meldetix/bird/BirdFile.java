/*
 * Represents a row of bird_file, including its content stream and, for images, the dimensions and
 * a small JPEG preview. Callers set fields and supply the content as an InputStream through
 * setBody, then call save. save derives filename, size, type and image metadata from the stream
 * before inserting or updating. Deleting or updating a row clears the engine's file cache so that
 * later lookups reload it.
 */
package is.meldetix.bird;

import is.meldetix.bird.core.BirdUtil;
import is.meldetix.image.ImageUtil;
import is.meldetix.io.ByteArrayInputStreamEx;
import is.meldetix.io.ByteArrayOutputStreamEx;
import is.meldetix.util.UID;
import is.meldetix.util.Util;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.servlet.ServletContext;

/**
 * Info about an attachment.
 *
 */
public final class BirdFile extends BirdBaseObject {
	/**
	 * Passed to ImageUtil.scale as the preview size.
	 */
	private static final int PREVIEW_SIZE = 40;

	public static final String IMAGE = "IMAGE";

	BirdFile(BirdDatabase db, boolean is_new) {
		super(db);
		this.is_new = is_new;
	}

	public final void setName(String value) {
		h.put("name", value);
	}

	public final String getName() {
		return (String) h.get("name");
	}

	public final String getFolder() {
		return (String) h.get("folder");
	}

	public final String getFilename() {
		return (String) h.get("filename");
	}

	public final void setFolder(String value) {
		h.put("folder", value);
	}

	public final void setFilename(String value) {
		h.put("filename", value);
	}

	public final void setType(String value) {
		h.put("type", value);
	}

	/**
	 * Stored as the text "1" or "0" rather than as a Boolean.
	 */
	public final void setPrivate(boolean value) {
		if (value)
			h.put("isprivate", "1");
		else
			h.put("isprivate", "0");
	}

	public final void setBody(InputStream in) {
		h.put("body", in);
	}

	public final void setEncoding(String encoding) {
		h.put("encoding", encoding);
	}

	public final InputStream getBody() {
		return (InputStream) h.get("body");
	}

	

	/**
	 * Returns 0 when no width has been stored, for example for files that are not images.
	 */
	public final int getWidth() {
		Integer i = (Integer) h.get("width");
		if(i!= null) return i.intValue();
		return 0;
	}

	public final int getHeight() {
		Integer i = (Integer) h.get("height");
		if(i!= null) return i.intValue();
		return 0;
	}

	public final void delete() throws BirdException {
		try {
			Connection c = db.connect();
			try {
				PreparedStatement stmt = c.prepareStatement("delete from bird_file where id=?");
				stmt.setString(1, (String) h.get("id"));
				stmt.executeUpdate();
				stmt.close();
				db.engine.cache.invalidate_files();
			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new BirdException(e);
		}
	}

	/**
	 * Walks the name one character at a time, replacing each listed Icelandic letter with an ASCII
	 * spelling and dropping spaces and quotes; other characters pass through unchanged. For
	 * example, "Þórður 1.png" becomes "THordur1.png".
	 */
	private static final String validFilename(String s) {
		char[] letters = {'á', 'é', 'ð', 'í', 'ó', 'ú', 'ý', 'þ', 'æ', 'ö', 'Á','É','Ð','Í','Ó','Ú','Ý','Þ','Æ','Ö',' ','\'','"'};
		String[] replacements = {"a", "e", "d", "i", "o", "u", "y", "th", "ae", "o", "A","E","D","I","O","U","Y","TH","AE","O","","",""};
		StringBuffer t = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String u = String.valueOf(c);
			for (int j = 0; j < letters.length; j++) {
				if (c == letters[j]) {
					u = replacements[j];
					break;
				}
			}
			t.append(u);
		}
		return t.toString();
	}

	/**
	 * Saves the information in this file. If the data member 'body' holds
	 * an InputStream, the save() operation reads the file data from it.
	 * <p>
	 * If this is an IMAGE, its size and a preview are stored as well.
	 * 
	 *
	 */

	public final void save() throws BirdException {
		try {
			Connection c = db.connect();

			try {
				InputStream in = (InputStream) h.get("body");

				// Set up modifier

				h.put("modified", new Timestamp(System.currentTimeMillis()));
				// An anonymous request is recorded as an empty string instead of null.
				if (db.context != null) {
					String user = db.context.getRequest().getRemoteUser();
					if (user == null)
						user = "";
					h.put("modified_by", user);
				}

				// A new row gets a fresh id and an empty category and folder when those are unset.
				// Its size is set to 0 here only when there is no body.
				if (is_new) {
					h.put("id", UID.getUID());
					if (!h.containsKey("category"))
						h.put("category", "");
					if (!h.containsKey("folder"))
						h.put("folder", "");
					if (in == null)
						h.put("size", new Integer(0));
				}

				// Every derived field comes from the body. The name defaults to the cleaned
				// filename without its extension, and size is in.available(), which equals the
				// full length only for streams that report it.
				if (in != null) {
					String filename = (String) h.get("filename");
					filename = validFilename(filename);
					h.put("filename", filename);
					if (!h.containsKey("name"))
						h.put("name", Util.changeFileExt(filename, ""));

					int size = in.available();
					h.put("size", new Integer(size));

					// Determine the content type

					String mime = null;

					ServletContext ctx = db.engine.servletcontext;
					if (ctx != null)
						mime = ctx.getMimeType(filename.toLowerCase());

					boolean is_image = mime != null && mime.startsWith("image/");
					if (!h.containsKey("type") && mime != null) {
						String type = "ATTACHMENT";
						if (is_image)
							type = IMAGE;
						else if (mime.startsWith("text/"))
							type = "CODE";
						h.put("type", type);
					}

					// Determine the size of the image, make the preview and set
					// the metadata

					Image source;

					// Decoding the image consumes the stream, which is then reset so the same
					// bytes can still be written as the body. A stream that cannot reset is first
					// copied into memory, and the copy replaces body.
					if (is_image) {
						// Reset the stream if possible, otherwise make a
						// copy in memory.
						try {
							in.reset();
						} catch (java.io.IOException e) {
							ByteArrayOutputStreamEx out = new ByteArrayOutputStreamEx(size);
							Util.writeStream(in, out);
							in.close();
							in = new ByteArrayInputStreamEx(out);
							h.put("body", in);
						}
						source = ImageUtil.getImage(in);
						in.reset();

						int ww = ImageUtil.getWidth(source);
						int hh = ImageUtil.getHeight(source);
						h.put("width", new Integer(ww));
						h.put("height", new Integer(hh));

						// The scaled image supplies the preview dimensions and is encoded as a
						// JPEG at quality 60. Its byte count and stream are kept alongside the
						// original.
						Image dest = ImageUtil.scale(source, PREVIEW_SIZE);
						h.put("pwidth", new Integer(ImageUtil.getWidth(dest)));
						h.put("pheight", new Integer(ImageUtil.getHeight(dest)));

						// Put the preview in a byte array
						ByteArrayOutputStreamEx pout = new ByteArrayOutputStreamEx(2048);
						ImageUtil.saveImageJPG(dest, pout, 60);
						h.put("psize", new Integer(pout.size()));
						h.put("pfilename", Util.changeFileExt(filename, ".jpg"));
						ByteArrayInputStreamEx pin = new ByteArrayInputStreamEx(pout);
						h.put("pbody", pin);
					}
				}

				// Update the roles for the last time

				BirdUtil.updateRole(c, "role", h);

				// Save to the bird_file table

				if (is_new) {
					BirdUtil.insert(c, "bird_file", h);
				} else {
					Hashtable key = new Hashtable();
					key.put("id", h.get("id"));
					BirdUtil.update(c, "bird_file", h, key);
					// Only updates clear the file cache; an insert leaves cached entries in place.
					db.engine.cache.invalidate_files();
				}

				// The body stream is closed after the write, so a second save needs a new stream
				// set through setBody.
				if (in != null) {
					in.close();
				}

			} finally {
				c.close();
			}
		} catch (SQLException e) {
			throw new BirdException(e);
		} catch (IOException e) {
			throw new BirdException(e);
		}
	}

}
