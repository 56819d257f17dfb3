package is.meldetix.bird.datapump;

import is.meldetix.bird.BirdEngine;
import is.meldetix.datapump.XMLDataPump;
import is.meldetix.io.ResourceLocator;
import is.meldetix.thread.ThreadContext;
import is.meldetix.thread.ThreadManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Runnable of a scheduled DATAPUMP item: runs the data pump named by the item's "name"
 * property, with the definitions kept in bird_datapump, and logs to the item's log.
 */
public final class DataPump implements Runnable, ResourceLocator {
	/**
	 * Any failure while loading or running the pump goes to the item's log and is not rethrown, so
	 * the scheduled thread always ends normally.
	 */
	public final void run() {
		ThreadContext tc = ThreadManager.getContext(this);
		XMLDataPump dp = new XMLDataPump();
		dp.setLog(tc.getLog());
		try {
			// This object is passed as the locator, so the pump's definitions are looked up
			// through get below.
			dp.load(tc.getProperties().getProperty("name"), this);
			dp.run();
		} catch (Exception e) {
			tc.getLog().error(e);
		}
	}

	/** The XML definition for the keys {name, type}, or null when there is none. */
	public final Object get(String[] keys) throws Exception {
		// Each lookup opens its own connection, and the finally block closes it even when the
		// query throws.
		Connection dc = BirdEngine.getInstance().getDatabase().connect();
		try {
			PreparedStatement stmt = dc.prepareStatement("select body from bird_datapump where name=? and type=?");
			stmt.setString(1, keys[0]);
			stmt.setString(2, keys[1]);
			ResultSet rs = stmt.executeQuery();
			// Only the first matching row is used; further rows with the same name and type are
			// ignored.
			String body = rs.next() ? rs.getString(1) : null;
			stmt.close();
			return body;
		} finally {
			dc.close();
		}
	}
}
