package is.meldetix.bird.datapump;

import is.meldetix.bird.BirdComponentBase;
import is.meldetix.bird.BirdDatabase;
import is.meldetix.bird.BirdException;
import is.meldetix.bird.BirdSession;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The data pump component: creates the table bird_datapump, one row for each data pump,
 * data source and data target that is.meldetix.datapump.XMLDataPump loads by name and type.
 * Uninstall keeps the table and its rows.
 */
public final class Install extends BirdComponentBase {
	private static final Properties info = new Properties();

	static {
		info.put("name", "Bird:Data Pump");
		info.put("version", "1.0.0");
	}

	public Properties getInfo() {
		return info;
	}

	public final void install(BirdSession context) throws BirdException {
		BirdDatabase db = context.getDatabase();
		try {
			if (db.tableExists("bird_datapump"))
				return;
		} catch (SQLException e) {
			throw new BirdException(e);
		}
		Hashtable columns = new Hashtable();
		columns.put("id", "VARCHAR(64) NOT NULL");
		columns.put("name", "VARCHAR(255)");
		// DATAPUMP, DATASOURCE or DATATARGET
		columns.put("type", "VARCHAR(50)");
		// The XML definition XMLDataPump reads for this name and type
		columns.put("body", "CLOB");
		columns.put("modified", "TIMESTAMP");
		columns.put("modified_by", "VARCHAR(100)");
		db.createTable("bird_datapump", columns);
	}
}
