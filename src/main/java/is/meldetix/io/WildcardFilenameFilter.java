package is.meldetix.io;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Simple wildcard filenamefilter. Will only match *'s as multiple wildcard mask. Compare is case-insensitive.
 * Example-Masks: "*.gif"
 */

public class WildcardFilenameFilter implements FilenameFilter {
	private String start;
	private String end;
	private boolean is_multi;

	/**
	 * Only the first '*' is a wildcard. For example, "a*b*c" gives start "a" and end "b*c", and
	 * the second '*' must match literally. A mask with no '*' must match the whole name, ignoring
	 * case.
	 */
	public WildcardFilenameFilter(String mask) {
		mask = mask.toLowerCase();

		int p = mask.indexOf('*');
		if (p > -1) {
			this.start = mask.substring(0, p);
			this.end = mask.substring(p+1);
			is_multi = true;
		} else {
			this.start = mask;
			this.end = "";
		}
	}

	@Override
	public boolean accept(File dir, String name) {
		name = name.toLowerCase();
		if (is_multi)
			return(name.startsWith(start) && name.endsWith(end));
		else
			return(name.equals(start));
	}
}
