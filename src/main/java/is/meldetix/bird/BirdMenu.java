/*
 * Saves a menu row to bird_menu, filling role and alias with empty strings on the first insert.
 */
package is.meldetix.bird;

public final class BirdMenu extends BirdBaseObject
{
	BirdMenu(BirdDatabase db)
	{
		super(db);
	}

	public final void save()  throws BirdException
	{
		if( is_new ) {
			if( !h.containsKey("role") ) h.put("role", "");
			if( !h.containsKey("alias") ) h.put("alias", "");
		}
		save("bird_menu");
	}
}
