/*
 * Appends a bird_date_info element describing the current time: proper-cased weekday, day of
 * month, month name, year, a compact yyyyMMdd date_iso, hour and minute. Every field comes from
 * one Date, so all describe the same instant.
 */
package is.meldetix.bird;

import is.meldetix.util.Util;

import java.util.Date;

import org.dom4j.Element;

/**
 * Get information about the current system date.
 * 
 */
public final class WebDateInfo extends WebElementBase {

	public final void doGet(WebContext context) throws BirdException {
		Date date = new Date();
		Element r = context.getRootElement().addElement("bird_date_info");
		r.addElement("day").addText(Util.properCase(Util.formatDate("EEEE", date)));
		r.addElement("date").addText(Util.formatDate("d", date));
		r.addElement("month").addText(Util.formatDate("MMMM", date));
		r.addElement("year").addText(Util.formatDate("yyyy", date));
		r.addElement("date_iso").addText(Util.formatDate("yyyyMMdd", date));
		r.addElement("hour").addText(Util.formatDate("H", date));
		r.addElement("minute").addText(Util.formatDate("mm", date));
	}

}
