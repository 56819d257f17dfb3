/*
 * Stores a custom element's name and class name in bird_element, then empties every engine cache
 * so the change is picked up.
 */
package is.meldetix.bird;

/**
 * Info about a custom Bird element.
 *
 */
public final class BirdElement extends BirdBaseObject{
	
	BirdElement(BirdDatabase db){
		super(db);
	}

	public final void setName(String s){
		h.put("name", s);
	}

	public final void setClassName(String s){
		h.put("classname", s);
	}

	public final void save() throws BirdException {
			save("bird_element");
			db.engine.cache.invalidate();
	}	

}
