package is.meldetix.net;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * A multipart/form-data request of a servlet.
 */
public final class ServletMultipartRequest extends MultipartRequest {
	/** Stores the uploaded files in saveDir. */
	public ServletMultipartRequest(HttpServletRequest req, String saveDir, int maxSize) throws IOException {
		// Reads the whole request body, so req's input stream is used up afterwards. maxSize
		// limits the whole body in bytes.
		parse(req.getInputStream(), req.getContentType(), saveDir, maxSize);
	}

	/** Keeps the uploaded files in memory. */
	public ServletMultipartRequest(HttpServletRequest req, int maxSize) throws IOException {
		parse(req.getInputStream(), req.getContentType(), null, maxSize);
	}
}
