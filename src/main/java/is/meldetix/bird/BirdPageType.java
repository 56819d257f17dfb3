package is.meldetix.bird;

/// An object representing a Bird page type.
public final class BirdPageType extends BirdBaseObject {

	BirdPageType(BirdDatabase db) {
		super(db);
	}

	BirdPageType(BirdDatabase db, boolean is_new) {
		super(db);
		this.is_new = is_new;
	}

	/// Sets the name of the page type.
	public final void setName(String name) {
		h.put("name", name);
	}

	/// Gets the name of the page type.
	public final String getName() {
		return (String)h.get("name");
	}

	/// Sets the body of the page type.
	public final void setBody(String s) {
		h.put("body", s);
	}

	/// Saves the page type.
	public final void save() throws BirdException {
		// Dropped from the map first, so save never receives it.
		h.remove("pageclasses");
		save("bird_pagetype");
		if (is_new) {
			// The empty default role is added only for new page types, after the row is written.
			if (!h.containsKey("role")) h.put("role", "");
		}
		// Runs after every successful save, new or existing.
		db.engine.cache.invalidate();
	}
}
