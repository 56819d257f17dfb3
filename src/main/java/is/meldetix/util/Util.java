package is.meldetix.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * A collection of usefull methods that didn't fit anywhere else.
 */
public final class Util {
	private Util() {
	}
	private static final DateFormat df_iso = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat df_iso2 = new SimpleDateFormat("yyyyMMdd");
	private static final DateFormat tf_iso = new SimpleDateFormat("HH:mm:ss");
	private static final DateFormat tsf_iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private static final DateFormat df_short = DateFormat.getDateInstance(DateFormat.SHORT);
	private static final DateFormat tf_short = DateFormat.getTimeInstance(DateFormat.SHORT);
	private static final DateFormat dtf_short = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private static final DateFormat dtf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	/**
	 * Formats a date as yyyy-MM-dd, e.g. 2005-04-30. All shared formatters below use the default
	 * locale and time zone.
	 */
	public static final String dateToISO(java.util.Date date) {
		synchronized (df_iso) {
			return df_iso.format(date);
		}
	}
	public static final String dateToShort(java.util.Date date) {
		synchronized (df_short) {
			return df_short.format(date);
		}
	}
	public static final java.util.Date timestampToDate(java.sql.Timestamp ts) {
		// getTime() already holds the milliseconds of the nanosecond field.
		return new java.util.Date(ts.getTime());
	}
	public static final String dateTimeToShort(java.util.Date date) {
		synchronized (dtf) {
			return dtf.format(date);
		}
	}
	public static final String dateToISO(java.util.Date date, String separator) {
		// The separator is put inside quotes so it is taken as literal text; dateToISO(d, "/")
		// gives e.g. 2005/04/30.
		return new SimpleDateFormat("yyyy'"+separator+"'MM'"+separator+"'dd").format(date);
	}
	public static final String dateToISOShort(java.util.Date date) {
		synchronized (df_iso2) {
			return df_iso2.format(date);
		}
	}
	public static final String timeToISO(java.util.Date date) {
		synchronized (tf_iso) {
			return tf_iso.format(date);
		}
	}
	public static final java.util.Date isoToTime(String iso) throws ParseException {
		synchronized (tf_iso) {
			return tf_iso.parse(iso);
		}
	}
	/**
	 * Extact digits from a String and parse as integer. For example
	 * Util.getInt("no. 123456-7890") returns 1234567890. If no digits
	 * are found then 0 is returned.
	 *
	 * @param value String to extract digits from
	 */
	public static final int getInt(String value) {
		// Null gives 0, the same as a string with no digits.
		if (value == null)
			return 0;
		// Build up string to analyze
		StringBuffer s = new StringBuffer(value.length());
		for (int i=0; i<value.length(); i++) {
			char c = value.charAt(i);
			// The test keeps only '0' to '9', the characters between '/' and ':'.
			if (c > '/' && c < ':')
			   s.append(c);
		}
		// More digits than fit in an int make parseInt throw NumberFormatException.
		if (s.length() == 0)
			return 0;
		else
			return Integer.parseInt(s.toString());
	}
	public static final java.util.Date isoToDate(String iso) throws ParseException {
		// An 8-character value is read as compact yyyyMMdd, e.g. "20050430". Anything else is read
		// as yyyy-MM-dd.
		if (iso.length() == 8)
			synchronized (df_iso2) {
				return df_iso2.parse(iso);
			}
		else
			synchronized (df_iso) {
				return df_iso.parse(iso);
			}
	}
	public static final java.util.Date isoToDateTime(String iso) throws ParseException {
		synchronized (tsf_iso) {
			return tsf_iso.parse(iso);
		}
	}
	public static final String timeToShort(java.util.Date date) {
		synchronized (tf_short) {
			return tf_short.format(date);
		}
	}
	public static final String formatDate(String format, java.util.Date date) {
		return new SimpleDateFormat(format).format(date);
	}
	public static final String dateTimeToISO(java.util.Date date) {
		synchronized (tsf_iso) {
			return tsf_iso.format(date);
		}
	}
	public static final String getShortDatePattern() {
		java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
		if (df instanceof SimpleDateFormat) {
			return ((SimpleDateFormat)df).toPattern();
		} else {
			// Derive the pattern by formatting a known sample date (6 May 1234)
			java.util.Calendar c = java.util.Calendar.getInstance();
			// Calendar months are zero-based, so 4 is May. Every field of 1234-05-06 is distinct,
			// so each one can be found in the output.
			c.set(1234, 4, 6);
			String s = df.format(c.getTime());
			// The longer forms must be replaced first. "1234" comes before "34", "05" before "5"
			// and "06" before "6", or the short forms would eat part of the long ones.
			s = replace(s, "1234", "yyyy");
			s = replace(s, "34", "yy");
			s = replace(s, "05", "MM");
			s = replace(s, "5", "M");
			s = replace(s, "06", "dd");
			s = replace(s, "6", "d");
			return s;
		}
	}
	/**
	 * Returns 7 names, Sunday first, with the first letter in upper case.
	 */
	public static final String[] getWeekdays() {
		SimpleDateFormat sdf = new SimpleDateFormat();
		DateFormatSymbols dfs = sdf.getDateFormatSymbols();
		// Day names start at index 1 (Sunday)
		String[] weekdays = dfs.getWeekdays();
		String[] result = new String[7];
		result[0] = properCase(weekdays[1]);
		result[1] = properCase(weekdays[2]);
		result[2] = properCase(weekdays[3]);
		result[3] = properCase(weekdays[4]);
		result[4] = properCase(weekdays[5]);
		result[5] = properCase(weekdays[6]);
		result[6] = properCase(weekdays[7]);
		return result;
	}
	/**
	 * Replaces all instances of search with replacement in the String
	 * src. A new string buffer is not created if no replacement is made.
	 *
	 * @param src String to do replacement in
	 * @param search String to search for
	 * @param replacement String to replace search with
	 * @return String with replacement(s) (if any)
	 */
	public static final String replace(String src, String search, String replacement) {
		// When search is not found, src itself is returned.
		int j = src.indexOf(search);
		if (j==-1)
			return src;
		int i = 0;
		StringBuffer s = new StringBuffer(src.length());
		while (j>-1) {
			s.append(src.substring(i, j));
			s.append(replacement);
			// Searching goes on after the replaced text, so matches never overlap. replace("aaa",
			// "aa", "b") gives "ba".
			i  = j + search.length();
			j = src.indexOf(search, i);
		}
		// Adds whatever follows the last match.
		if (i < src.length())
			s.append(src.substring(i));
		return s.toString();
	}
	public static final java.util.Vector split(String s, String delimiters) {
		java.util.Vector v = new java.util.Vector();
		if (s != null) {
			// StringTokenizer treats each character of delimiters as a separator and skips empty
			// tokens, so "a,,b" gives two elements.
			java.util.StringTokenizer st = new java.util.StringTokenizer(s, delimiters);
			while (st.hasMoreElements())
				v.addElement(st.nextElement());
		}
		return v;
	}
	public static final String[] splitArray(String s, String delimiters) {
		// Null or empty input gives an empty array, never null.
		if (s == null || s.equals(""))
			return new String[0];
		// Get tokens
		StringTokenizer st = new StringTokenizer(s, delimiters);
		// countTokens sizes the array exactly, so the loop fills every slot.
		String[] v = new String[st.countTokens()];
		// Make array
		int i = 0;
		while (st.hasMoreTokens())
			v[i++] = st.nextToken();
		return v;
	}
	/**
	 * Null input gives an empty list. As in split, empty tokens are dropped.
	 */
	public static final java.util.List splitList(String s, String delimiters) {
		// Check input
		if (s == null)
			return new ArrayListEx();
		// Get tokens
		StringTokenizer st = new StringTokenizer(s, delimiters);
		ArrayListEx l = new ArrayListEx();
		// Make list
		while (st.hasMoreTokens())
			l.add(st.nextToken());
		return l;
	}
	/**
	 * pos is 1-based. split("a,b,c", ',', 2) returns "b". If pos is past the last field, x and y
	 * stay 0 and "" is returned.
	 */
	public static final String split(String s, char separator, int pos) {
		int x = 0;
		int y = 0;
		int n = 1;
		int l = s.length();
		// The scan stops as soon as the separator that ends field pos is passed.
		for (int i=0; i<l && n<=pos; i++) {
			if (s.charAt(i) == separator) {
				n++;
				if (n == pos) {
					x = i+1;
					y = x;
				}
			} else {
				if (n == pos)
					y++;
			}
		}
		return s.substring(x, y);
	}
	/**
	 * pos is 1-based and delim may be several characters. split("a::b::c", "::", 3) returns "c".
	 * If pos is out of range, "" is returned.
	 */
	public static final String split(String str, String delim, int pos) {
		int i = 1, l = delim.length(), p1 = 0;
		int p2 = str.indexOf(delim);
		while (p2 != -1 && i != pos) {
			p1 = p2 + l;
			p2 = str.indexOf(delim, p1);
			i++;
		}
		if (i != pos)
			return "";
		// The last field runs to the end of the string.
		if (p2 == -1)
			return str.substring(p1);
		return str.substring(p1, p2);
	}

	/**
	 * This method does the opposite of split. It takes a list of
	 * string and appends them with delimiters between them.
	 *
	 * @param v Substrings to join
	 * @param delim Delimiter to join substrings
	 * @return String with substrings joined with delimiters
	 *
	 */
	public static final String expand(java.util.Vector v, String delim) {
		// Elements are cast to String, so a non-String element throws ClassCastException. An empty
		// vector gives "".
		StringBuffer s = new StringBuffer(v.size()*8);
		java.util.Enumeration e = v.elements();
		if (e.hasMoreElements()) {
			s.append((String)e.nextElement());
			while (e.hasMoreElements()) {
				s.append(delim+(String)e.nextElement());
			}
		}
		return s.toString();
	}
	/**
	 * This method does the opposite of split. It takes the string keys
	 * of a table and appends them with delimiters between them.
	 *
	 * @param v Table whose keys are joined
	 * @param delim Delimiter to join substrings
	 * @return String with substrings joined with delimiters
	 *
	 */
	public static final String expandKeys(java.util.Hashtable v, String delim) {
		// Keys come in Hashtable enumeration order, which is not the insertion order.
		StringBuffer s = new StringBuffer(v.size()*8);
		java.util.Enumeration e = v.keys();
		if (e.hasMoreElements()) {
			s.append((String)e.nextElement());
			while (e.hasMoreElements()) {
				s.append(delim+(String)e.nextElement());
			}
		}
		return s.toString();
	}
	/**
	 * This method does the opposite of split. It takes a list of
	 * string and appends them with delimiters between them.
	 *
	 * @param v Substrings to join
	 * @param delim Delimiter to join substrings
	 * @return String with substrings joined with delimiters
	 *
	 */
	public static final String expand(String[] v, String delim) {
		StringBuffer s = new StringBuffer(v.length*8);
		for (int i = 0; i<v.length; i++) {
			if (i > 0)
				s.append(delim);
			s.append(v[i]);
		}
		return s.toString();
	}
	private final static int BUFFER_SIZE = 16384;
	/**
	 * Write all available bytes from in to out. Does NOT close input nor
	 * output stream. Blocks until all bytes are written
	 *
	 * @param in InputStream to read bytes from
	 * @param out OutputStream to write bytes to
	 */
	public static final void writeStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		// The loop ends when read returns 0 or -1 (end of stream).
		int count = in.read(buffer);
		while (count>0) {
			out.write(buffer, 0, count);
			count = in.read(buffer);
		}
	}


	/**
	 * Write size bytes from in to out. Does NOT close input nor output stream. Blocks until size bytes and written.
	 *
	 * @param in InputStream to read bytes from
	 * @param out OutputStream to write bytes to
	 * @param size Number of bytes to write
	 */
	public static final void writeStream(InputStream in, OutputStream out, int size)
			throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		// Each read asks for no more than the bytes still owed, so at most size bytes are consumed
		// from in.
		int chunk = (size < buffer.length) ? size : buffer.length;
		int count = in.read(buffer, 0, chunk);
		while (count>0) {
			out.write(buffer, 0, count);
			size -= count;
			// When size reaches 0 the chunk is 0, read returns 0 and the loop ends. It also ends
			// early at end of stream.
			chunk = (size < buffer.length) ? size : buffer.length;
			count = in.read(buffer, 0, chunk);
		}
	}
	/**
	 * Write all available characters from in to out. Does NOT close input nor
	 * output stream. Blocks until all characters are written
	 *
	 * @param in Reader to read characters from
	 * @param out Writer to write characters to
	 */
	public static final void writeReader(Reader in, Writer out) throws IOException {
		char[] buffer = new char[BUFFER_SIZE];
		int count = in.read(buffer);
		while (count>0) {
			out.write(buffer, 0, count);
			count = in.read(buffer);
		}
	}
	public final static String getFilename(URL url) {
		String filename = url.getFile();
		// Returns the last path segment, e.g. "/dir/a.pdf" gives "a.pdf". Any query part that
		// getFile keeps is included.
		int p = filename.lastIndexOf('/');
		if (p != -1)
			filename = filename.substring(p + 1);
		return filename;
	}
	public final static void deleteOldFiles(File dir, long ms) {
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int i=0; i<files.length; i++) {
				File file = files[i];
				// A file is deleted once lastModified + ms <= now. With ms = DAY, a file touched
				// 25 hours ago is deleted.
				long modified = file.lastModified();
				// Add age to modified time
				modified += ms;
				long now = System.currentTimeMillis();
				// Delete file if modified is before or equal to the current time
				if (modified <= now)
					file.delete();
			}
		}
	}
	public final static long HOUR = 60*60*1000;
	public final static long DAY = 24*HOUR;

	/**
	 * Returns the given date as a time only date. I.e. 00:00:00.000 + diff
	 * Does not take cummulative days into account.
	 */
	public final static java.util.Date getTimeOnly(java.util.Date date) {
		// The remainder is taken on UTC epoch milliseconds, not local time. 1970-01-02T10:00Z
		// gives 10:00 UTC on 1970-01-01.
		return new java.util.Date(date.getTime()%DAY);
	}
	/**
	 * Returns the given date as a date only date by setting it's hours,
	 * minutes, seconds and milliseconds to zero.
	 */
	public final static java.util.Date getDateOnly(java.util.Date date) {
		long x = date.getTime();
		// This truncates to UTC midnight, which differs from local midnight outside UTC.
		long y = x%DAY;
		return new java.util.Date(x - y);
	}
	public final static java.util.Date getTime(int hours, int minutes, int seconds, int milliseconds) {
		// Builds a time on 1970-01-01 from epoch milliseconds. getTime(1, 30) gives 5,400,000 ms.
		long ms = hours*60*60*1000;
		ms += minutes*60*1000;
		ms += seconds*1000;
		ms += milliseconds;
		return new java.util.Date(ms);
	}

	public final static java.util.Date getTime(int hours, int minutes) {
		return getTime(hours, minutes, 0, 0);
	}
	public final static String properCase(String s) {
		if (s != null && s.length()>0)
			s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
		return s;
	}
	/**
	 * Replace all <, > and & with &lt;, &gt; and &amp; respectively.
	 */
	public static final String escapeMarkup(String s) {
		if (s == null)
			return "";
		// "&" must be escaped first. Otherwise the "&" in "&lt;" and "&gt;" would be escaped again
		// into "&amp;lt;".
		s = replace(s, "&", "&amp;");
		s = replace(s, "<", "&lt;");
		s = replace(s, ">", "&gt;");
		return s;
	}
	/**
	 * Replace all <, > and & with &lt;, &gt; and &amp; and " with
	 * &quot; respectively.
	 */
	public static final String escapeMarkupAttribute(String s) {
		// Quotes are replaced after escapeMarkup, so the new "&quot;" is never escaped again. Null
		// gives "".
		return replace(escapeMarkup(s), "\"", "&quot;");
	}
	/**
	 * Get's everything from the last occurrence of '.' in the filename
	 * to the end of the string incuding '.'. If no '.' is found a zero
	 * length string is returned;
	 *
	 * @param filename Filename (no path)
	 * @return Everthing from last occurrence of '.'
	 */
	public static final String getFileExt(String filename) {
		int i = filename.lastIndexOf('.');
		// The returned extension includes the dot: "a.tar.gz" gives ".gz".
		return (i == -1)?"":filename.substring(i);
	}
	/**
	 * Replace everything from the last occurrence of '.' with ext. If '.'
	 * is not found ext is appended to filename.
	 *
	 * @param filename Filename
	 * @param ext String to replace extension with
	 * @return Filename with extension replaced
	 */
	public static final String changeFileExt(String filename, String ext) {
		int i = filename.lastIndexOf('.');
		// With no dot, ext is simply appended, so changeFileExt("a", ".txt") gives "a.txt".
		i = (i == -1)?filename.length():i;
		return filename.substring(0, i)+ext;
	}
	/**
	 * Return content of a resource as a string. Resource oject is necessary since
	 * getResourceAsStream infers the class to use as a prefix.
	 * @param obj Some object to retrieve the resource prefix
	 * @param filename Resource filename
	 */
	public static final String getResourceString(Object obj, String filename) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
		// Filename is passed on unchanged, syntax is the same as for getResourceAsStream
		InputStream in = obj.getClass().getResourceAsStream(filename);
		Util.writeStream(in, out);
		in.close();
		// Bytes are decoded as ISO-8859-1, one byte per char, whatever the resource's real
		// encoding.
		return out.toString("ISO-8859-1");
	}
	/**
	 * Return a birth day date object from an icelandic social id.
	 * Birth day should be specified in the social id as DDMMYY and the
	 * tenth digit should be in the range 8 = 18XX, 9 = 19XX else 20XX
	 * eg 1312791238 -> 13-12-1879, 3004052330 -> 30-04-2005
	 *
	 * Returns null if social id is not 10 characters long
	 */
	public final static java.util.Date getBirthDay(String s) {
		java.util.Date d = null;
		// A null value, or one that is not exactly 10 characters, gives null. A non-digit in the
		// date part makes parseInt throw.
		if (s != null && s.length() == 10) {
			int day = Integer.parseInt(s.substring(0, 2));
			// Calendar months are zero-based.
			int month = Integer.parseInt(s.substring(2, 4)) - 1;
			int centuryDigit = s.charAt(9) - '0';
			int year = 1900;
			if (centuryDigit == 8)
				year = 1800;
			else if (centuryDigit == 9)
				year = 1900;
			else
				year = 2000 + centuryDigit * 100;
			year = year + Integer.parseInt(s.substring(4, 6));
			java.util.Calendar cal = java.util.Calendar.getInstance();
			// Milliseconds are not set here, so they keep their value from the current time.
			cal.set(year, month, day, 0, 0, 0);
			d = cal.getTime();
		}
		return d;
	}
	/**
	 * Get java temp directory if it exists, else /temp or /tmp
	 */
	public final static File getTempDirectory() {
		// Falls back to /temp, then to /tmp, and creates /tmp if neither exists.
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		if (!tmp.exists()) {
			tmp = new File(File.separatorChar + "temp");
			if (!tmp.exists()) {
				tmp = new File(File.separatorChar + "tmp");
				if (!tmp.exists())
					tmp.mkdir();
			}
		}
		return tmp;
	}
	/**
	 * Create an empty temporary file.
	 */
	public final static File createTempFile(String filename) throws IOException {
		return createTempFile(getTempDirectory(), filename);
	}

	/**
	 * Create an empty temporary file. If base filename already exist
	 * then an incremental filename will be created.
	 *
	 * @param filename Filename to create
	 */
	public final static synchronized File createTempFile(File dir, String filename) throws IOException {
		File file = new File(dir, filename);
		if (file.exists()) {
			// The counter goes between the base name and the extension.
			String name = changeFileExt(filename, "");
			String ext = getFileExt(filename);
			int i = 0;
			file = new File(dir, name+i+ext);
			while (file.exists()) {
				i++;
				file = new File(dir, name+i+ext);
			}
		}
		// Create file immediatly so next invocation to createTempFile gets a different filename
		FileOutputStream out = new FileOutputStream(file);
		out.close();
		return file;
	}
	/**
	 * Return true if a string contains control characters- ie. character
	 * less than 0x20 or 0x7f. Returns false for null and for a zero
	 * length input.
	 *
	 * @param s String to check
	 * @return True if string has any control characters.
	 */
	public final static boolean hasControlChar(String s) {
		if (s != null) {
			for (int i=0; i<s.length(); i++) {
				char c = s.charAt(i);
				// 0x7f (DEL) is checked separately because it lies above 0x20.
				if (c < 0x20 || c == 0x7f)	// DEL
					return true;
			}
		}
		return false;
	}
	/**
	 * Read file from disk and return it as a string.
	 *
	 * @param filename Name of the file to read
	 * @return Content of the file
	 */
	public final static String getTextFile(String filename) throws IOException {
		File file = new File(filename);
		Reader in = new BufferedReader(new FileReader(file));
		// The file length in bytes is only an initial capacity for the buffer.
		StringWriter out = new StringWriter((int)file.length());
		Util.writeReader(in, out);
		in.close();
		return out.toString();
	}
	/**
	 * Removes trailing newline, carriage return, form feeds, tabs and
	 * spaces of every word in s and adds one space between words.
	 */
	public final static String trimWords(String s) {
		// Collapses every run of whitespace into one space and drops it at both ends, e.g. "  a \t
		// b\n" gives "a b".
		StringBuffer result = new StringBuffer();
		int i=0, j;
		while (i<s.length()) {
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
				if (i >= s.length()) {
					return result.toString();
				}
			}
			if (result.length() != 0)
				result.append(' ');
			j = i+1;
			while (j<s.length() &&
					!Character.isWhitespace(s.charAt(j))) {
				j++;
			}
			result.append(s.substring(i, j));
			i = j;
		}
		return result.toString();
	}
	/**
	 * Removes HTML tags from string. Tags are enclosed in < and >.
	 *
	 * @param s String to have HTML tags stripped.
	 * @return String with HTML tags replaced with space. The string will
	 * be trimmed, that is, leading and trailing spaces are removed.
	 */
	public final static String stripMarkup(String s) {
		StringBuffer t = new StringBuffer(s.length());
		int p1 = 0;
		int p2 = s.indexOf('<');
		while (p2 > -1) {
			String v = s.substring(p1, p2).trim();
			// A single space is put between text pieces, so "<b>Hi</b>there" gives "Hi there".
			if (t.length() != 0 && v.length() != 0)
				t.append(' ');
			t.append(v);
			// A '<' with no matching '>' drops the rest of the string.
			p1 = s.indexOf('>', p2+1);
			if (p1 != -1)
				p1++;
			else {
				p1 = s.length();
				break;
			}
			p2 = s.indexOf('<', p1);
		}
		String v = s.substring(p1).trim();
		if (t.length() != 0 && v.length() != 0)
			t.append(' ');
		t.append(v);
		return t.toString();
	}
	/**
	 * Checks if a charset is supported. Does not check input string,
	 * hence there is probably a better way to do this.
	 *
	 * @param charset Character set to test
	 * @return true if charset is supported, else false
	 */
	public final static boolean isSupportedCharset(String charset) {
		try {
			// The one-byte decode only tests the charset name; an unknown name throws
			// UnsupportedEncodingException.
			new String(new byte[] {'\n'}, charset);
			return true;
		} catch (UnsupportedEncodingException e) {
			return false;
		}
	}
	public final static String wget(String url) throws IOException {
		URL u = new URL(url);
		URLConnection c = u.openConnection();
		InputStream in = c.getInputStream();
		// Should be better to get Content-Length and use StringBuffer here
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Util.writeStream(in, out);
		in.close();
		// Bytes are decoded with the platform default charset, not the charset the server sends.
		return out.toString();
	}
	
	/**
	 * Convert a java date format to the one used in the dhtmlx calendar
	 * @param format the java date format
	 * @return a date format readable by the dhtmlx calendar
	 */
	 public static String convertToDhtmlxDateFormat(String format){
                String retFormat = format;
                //first ones are done to avoid meddling with the coming ones
		// must do MMMM before MMM before MM before M
		retFormat = replace(retFormat,"MMMM", "%M");
		retFormat = replace(retFormat,"MMM", "%b");
		retFormat = replace(retFormat,"MM", "%m");
		// A single M is converted only when no %M was produced, because "%M" itself contains an M.
		if ( retFormat.indexOf("%M") == -1 ){
			retFormat = replace(retFormat,"M", "%c");
		}
		retFormat = replace(retFormat,"yyyy", "%Y");
		// must do yyyy before yy
		retFormat = replace(retFormat,"yy", "%y");
		
		// make sure only dd is one occurance of %d, otherwise
		// the % will be replaced by first %d
		// must do dd before d
		retFormat = replace(retFormat,"dd", "%d");
		// The same rule applies to days: "%d" contains a d that a later pass must not touch.
		// "dd.MM.yyyy" becomes "%d.%m.%Y".
		if ( retFormat.indexOf("%d") == -1 ){
			retFormat = replace(retFormat,"d", "%e");
		}
		return retFormat;
	}

	/**
	 * Returns a simple date pattern for the locale
	 */
	public static final String getDatePattern(int style, Locale loc) {
		java.text.DateFormat df;
		if (loc == null)
			df = java.text.DateFormat.getDateInstance(style);
		else
			df = java.text.DateFormat.getDateInstance(style, loc);
		if (df instanceof SimpleDateFormat) {
			return ((SimpleDateFormat)df).toPattern();
		} else {
			// Derive the pattern by formatting a known sample date (6 May 1234)
			java.util.Calendar c = java.util.Calendar.getInstance(loc);
			// The sample date uses the same digits, and the same longest-first replacement order,
			// as getShortDatePattern.
			c.set(1234, 4, 6);
			String s = df.format(c.getTime());
			s = replace(s, "1234", "yyyy");
			s = replace(s, "34", "yy");
			s = replace(s, "05", "MM");
			s = replace(s, "5", "M");
			s = replace(s, "06", "dd");
			s = replace(s, "6", "d");
			return s;
		}
	}
}
