/*
 * Builds dom4j child elements from a Hashtable, an object array or the rows of a JDBC ResultSet.
 * Each row becomes one element, and each non-null column becomes a child named by the lowercased
 * column name. Date, time and timestamp columns get ISO text plus a "text" attribute, formatted by
 * a pattern taken from the Properties or by a short default form.
 */
package is.meldetix.xml;

import is.meldetix.util.Util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.dom4j.Element;

public final class XMLUtil
{
	/**
	 * Each key becomes a child element name and its value, converted by getString, becomes the
	 * text; the order follows Hashtable enumeration, which is unspecified.
	 */
	public static final void toXML(Element root,Hashtable h)
	{
		Enumeration e=h.keys();
		while(e.hasMoreElements())
		{
			String key=(String) e.nextElement();
			Object obj=h.get(key);
			if(obj!=null)
			{
				String value=getString(obj);
				root.addElement(key).addText(value);
			}
		}
	}

	/**
	 * A null array adds nothing; otherwise one element named name gets a value child per entry, so
	 * {1,2} yields two value children holding 1 and 2.
	 */
	public static final void toXML(Element root,String name,Object[] objs)
	{
		if(objs!=null)
		{
			Element e=root.addElement(name);
			for(int i=0;i<objs.length;i++)
			{
				e.addElement("value").addText(objs[i].toString());
			}
		}
	}

	/**
	 * Returns string representation of object.
	 * Dates and times are formated as iso.
	 * @param obj java.sql.Date, java.sql.Timestamp, java.sql.Time or any other object
	 * @return String representation of object.
	 */
	private static final String getString(Object obj)
	{
		// Time and Timestamp are tested before java.util.Date because both extend it; in the other
		// order they would get the plain date form.
		if(obj instanceof java.sql.Time)
		{
			java.sql.Time v=(java.sql.Time) obj;
			if(v!=null) obj=Util.timeToISO(v);
		}
		else if(obj instanceof java.sql.Timestamp)
		{
			java.sql.Timestamp v=(java.sql.Timestamp) obj;
			if(v!=null) obj=Util.dateTimeToISO(v);
		}
		else if(obj instanceof java.util.Date)
		{
			java.util.Date v=(java.util.Date) obj;
			if(v!=null) obj=Util.dateToISO(v);
		}
		if(obj==null) return null;
		else return obj.toString();
	}

	public static final void toXML(Element r,ResultSet rs) throws SQLException
	{
		toXML(r,rs,null,null);
	}

	public static final void toXML(Element r,ResultSet rs,Properties f,String row_name) throws SQLException
	{
		ResultSetMetaData rsm=rs.getMetaData();
		if(row_name==null)
		{
			// With no row name, the table name of the first column is used, and a driver that
			// reports an empty table name gives rows named row.
			row_name=rsm.getTableName(1).toLowerCase();
			if(row_name.equals("")) row_name="row";
		}
		while(rs.next())
		{
			Element row=r.addElement(row_name);
			toXMLFields(row,rs,rsm,f);
		}
	}

	private static final void toXMLFields(Element row,ResultSet rs,ResultSetMetaData rsm,Properties f) throws SQLException
	{
		int ccount=rsm.getColumnCount();
		for(int i=1;i<=ccount;i++)
		{
			// JDBC columns are numbered from 1; names are lowercased, so keys in the format
			// Properties must be lowercase to match.
			String cname=rsm.getColumnName(i).toLowerCase();
			int type=rsm.getColumnType(i);
			Object value;
			switch(type)
			{
				case Types.VARCHAR:
					value=rs.getString(i);
					break;
				case Types.DATE:
					java.sql.Date d=rs.getDate(i);
					// A null date adds no element, so the row simply omits that column.
					if(d!=null)
					{
						Element e=row.addElement(cname);
						e.addText(Util.dateToISO(d));
						String format=(f==null) ? null:f.getProperty(cname);
						if(format!=null) e.addAttribute("text",Util.formatDate(format,d));
						else
						{
							e.addAttribute("text",Util.dateToShort(d));
						}
					}
					//Element already added, skip the generic add below:
					value=null;
					break;
				case Types.TIME:
					java.sql.Time t=rs.getTime(i);
					if(t!=null)
					{
						Element e=row.addElement(cname);
						e.addText(Util.timeToISO(t));
						e.addAttribute("text",Util.timeToShort(t));
						String format=(f==null) ? null:f.getProperty(cname);
						if(format!=null) e.addAttribute("text",Util.formatDate(format,t));
						else
						{
							e.addAttribute("text",Util.timeToShort(t));
						}
					}
					//Element already added, skip the generic add below:
					value=null;
					break;
				case Types.TIMESTAMP:
					Timestamp dd=rs.getTimestamp(i);
					if(dd!=null)
					{
						Element e=row.addElement(cname);
						e.addText(Util.dateTimeToISO(dd));
						String format=(f==null) ? null:f.getProperty(cname);
						if(format!=null) e.addAttribute("text",Util.formatDate(format,dd));
						else
						{
							e.addAttribute("text",Util.dateTimeToShort(dd));
						}
					}
					//Element already added, skip the generic add below:
					value=null;
					break;
				default:
					// Other types go through getObject and toString, so numbers keep the driver's
					// string form, and SQL NULL adds no element.
					value=rs.getObject(i);
					break;
			}
			if(value!=null) row.addElement(cname).addText(value.toString());
		}
	}
}
