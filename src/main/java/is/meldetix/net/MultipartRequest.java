package is.meldetix.net;

import is.meldetix.io.ByteArrayInputStreamEx;
import is.meldetix.io.ByteArrayOutputStreamEx;
import is.meldetix.io.InputStreamDataSource;
import is.meldetix.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.SharedByteArrayInputStream;

/**
 * A parsed multipart/form-data body: the form fields, and the uploaded files, stored in a folder
 * or kept in memory. Field values and file names are decoded with the encoding set by setEncoding.
 */
public abstract class MultipartRequest {
	/**
	 * These are static: setEncoding and setCP1252Convert apply to every request in the JVM.
	 */
	private static String encoding = "UTF-8";
	private static boolean cp1252;
	// name -> String, or a Vector of Strings for a repeated field
	private final Hashtable parameters = new Hashtable();
	private final Vector names = new Vector();
	// name -> File, or the bytes of a file kept in memory
	private final Hashtable files = new Hashtable();
	private final Hashtable filenames = new Hashtable();

	public static final void setEncoding(String enc) {
		encoding = enc;
	}

	/** Reads ISO-8859-1 bytes 0x80-0x9F as the Cp-1252 characters. */
	public static final void setCP1252Convert(boolean convert) {
		cp1252 = convert;
	}

	/**
	 * Cp1252 replaces only ISO-8859-1. With any other encoding, such as UTF-8, the flag has no
	 * effect.
	 */
	static final String getCharset() {
		return cp1252 && encoding.equalsIgnoreCase("ISO-8859-1") ? "Cp1252" : encoding;
	}

	/**
	 * Reads the whole body, at most maxSize bytes, and stores each file part in saveDir, or in
	 * memory when saveDir is null. A file input left empty gives no file.
	 */
	protected final void parse(InputStream in, String contentType, String saveDir, int maxSize) throws IOException {
		// The whole body is held in memory, up to maxSize + 1 bytes, before any part is parsed.
		ByteArrayOutputStreamEx body = new ByteArrayOutputStreamEx();
		// One byte past the limit tells that the body is too large
		Util.writeStream(in, body, maxSize + 1);
		if (body.size() > maxSize) {
			throw new IOException("Posted content exceeds the limit of " + maxSize + " bytes");
		}
		String charset = getCharset();
		try {
			// MimeMultipart takes the part boundary from the boundary parameter of contentType.
			MimeMultipart mp = new MimeMultipart(new InputStreamDataSource(
				new SharedByteArrayInputStream(body.toByteArray()), contentType));
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart part = mp.getBodyPart(i);
				String[] header = part.getHeader("Content-Disposition");
				// Parts without a Content-Disposition header are skipped, and so are parts without
				// a name.
				if (header == null) {
					continue;
				}
				ContentDisposition cd = new ContentDisposition(header[0]);
				String name = decode(cd.getParameter("name"), charset);
				// The file name is decoded only once it is known to be non-empty.
				String filename = cd.getParameter("filename");
				if (name == null) {
					continue;
				}
				ByteArrayOutputStreamEx content = new ByteArrayOutputStreamEx();
				Util.writeStream(part.getInputStream(), content);
				// A part without a filename parameter is a form field. An empty filename is a file
				// input left empty.
				if (filename == null) {
					// A repeated field adds a value and does not replace the first one.
					addParameter(name, new String(content.toByteArray(), charset));
				}
				else if (filename.length() > 0) {
					// Browsers may send the whole client path; only the name is kept
					filename = decode(filename, charset);
					// "C:\docs\cv.pdf" and "/home/docs/cv.pdf" both give "cv.pdf".
					filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
					// A second file under the same field name replaces the first.
					filenames.put(name, filename);
					if (saveDir == null) {
						files.put(name, content.toByteArray());
					}
					else {
						// The stored name comes from createTempFile, with the prefix "upload" and
						// the extension given by Util.getFileExt. Nothing here deletes the file.
						File file = File.createTempFile("upload", Util.getFileExt(filename), new File(saveDir));
						OutputStream out = new FileOutputStream(file);
						content.writeTo(out);
						out.close();
						files.put(name, file);
					}
				}
			}
		}
		catch (MessagingException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * With UTF-8, the two chars 0xC3 0xA9 decode to 'é'.
	 */
	private final static String decode(String s, String charset) throws IOException {
		// Header parameters come as one character a byte
		return s == null ? null : new String(s.getBytes("ISO-8859-1"), charset);
	}

	private final void addParameter(String name, String value) {
		Object old = parameters.get(name);
		if (old == null) {
			// names keeps the order in which fields first appear. A repeated name is listed once.
			names.add(name);
			parameters.put(name, value);
		}
		else if (old instanceof Vector) {
			((Vector) old).add(value);
		}
		else {
			Vector v = new Vector();
			v.add(old);
			v.add(value);
			parameters.put(name, v);
		}
	}

	/** The names of the form fields that are not files. */
	public final Enumeration getParameterNames() {
		return names.elements();
	}

	/** A String, or a Vector of Strings for a field given more than once. */
	public final Object getParameterObject(String name) {
		return parameters.get(name);
	}

	public final Enumeration getFileParameterNames() {
		// Lists only file inputs that received a file, in Hashtable order rather than form order.
		return files.keys();
	}

	/** The stored file, or null when nothing was uploaded or the file is kept in memory. */
	public final File getFile(String name) {
		Object o = files.get(name);
		return o instanceof File ? (File) o : null;
	}

	/** The content of the uploaded file, or null when nothing was uploaded. */
	public final InputStream getInputStream(String name) throws IOException {
		Object o = files.get(name);
		if (o instanceof File) {
			return new java.io.FileInputStream((File) o);
		}
		// Each call opens a new stream, and the caller closes it.
		return o == null ? null : new ByteArrayInputStreamEx((byte[]) o);
	}

	/** The uploaded file's name on the client, without its path. */
	public final String getFileSystemName(String name) {
		return (String) filenames.get(name);
	}

	/**
	 * Returns the map itself, holding File or byte[] values. Changes to it show in getFile and
	 * getInputStream.
	 */
	public final Hashtable getHtFiles() {
		return files;
	}
}
