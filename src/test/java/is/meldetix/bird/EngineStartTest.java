package is.meldetix.bird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Test;

/** E1: BirdServlet starts on the shipped web.xml and config, and creates the system tables. */
public class EngineStartTest extends EngineTestBase
{
	@AfterClass
	public static void stop()
	{
		stopEngine();
	}

	@Test
	public void startCreatesSystemTables() throws Exception
	{
		startEngine(new Properties());
		try(Connection c = db())
		{
			for(String table : new String[]{"bird_info","bird_file","bird_menu","bird_page","bird_list","bird_pagetype","bird_template","bird_element","bird_comp"})
			{
				ResultSet rs = c.createStatement().executeQuery("select count(*) from " + table);
				assertTrue(rs.next());
			}
			ResultSet rs = c.createStatement().executeQuery("select count(*) from bird_comp where classname='is.meldetix.bird.core.Install'");
			rs.next();
			assertEquals(1,rs.getInt(1));
		}
	}
}
