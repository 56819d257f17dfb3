/*
 * Keeps page stylesheets, file info and element data in memory, keyed by name, so that repeated
 * lookups skip the database. Pages and files go into Cache instances sized 50 and 500, and
 * elements go into a plain map. invalidate empties all three, while invalidate_files empties only
 * the files.
 */
package is.meldetix.bird;

import is.meldetix.util.Cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

final class BirdCache {
	/**
	 * A plain HashMap with no size limit; 500 is only its initial capacity.
	 */
	private final HashMap element_cache = new HashMap(500);
	final Cache xsl_cache = new Cache(50);
	final Cache file_cache = new Cache(500);


	final PageXSL getPageByName(String pagename) {
		return (PageXSL) xsl_cache.get(pagename);
	}

	final void putPage(PageXSL page) {
		xsl_cache.put(page.getPageName(), page);
	}

	final void putFileInfo(FileInfo f) {
		file_cache.put(f.name, f);
	}

	final void putElement(WebElementData wed) {
		element_cache.put(wed.name, wed);
	}

	final FileInfo getFileInfo(String name) {
		return (FileInfo) file_cache.get(name);
	}

	final WebElementData getElement(String name) {
		return (WebElementData) element_cache.get(name);
	}

	/**
	 * Scans the cached pages first, then falls back to a single query on bird_page. Returns null
	 * when neither finds the alias, and also when the query fails, because the SQLException is
	 * only logged.
	 */
	final String getPageNameByAlias(WebContextImpl wc, String alias) {
		// Find the page with this alias in the cache
		Iterator e = xsl_cache.iterator();
		while (e.hasNext()) {
			PageXSL page = (PageXSL) e.next();
			if (page.getAlias().equals(alias)) {
				return page.getPageName();
			}
		}
		// None, query the database
		String pagename = null;
		try {
			Connection dc = wc.getConnection();
			PreparedStatement stmt = dc.prepareStatement("select name from bird_page where alias=?");
			try {
				stmt.setString(1, alias);
				ResultSet rs = stmt.executeQuery();
				try {
					if (rs.next()) pagename = rs.getString(1);
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} catch (SQLException ex) {
			wc.engine.log.error(ex);
		}
		return pagename;
	}

	final void invalidate() {
		xsl_cache.clear();
		file_cache.clear();
		element_cache.clear();
	}

	final void invalidate_files() {
		file_cache.clear();
	}
}
