/*
 * Keeps a template's name and body in the inherited map and saves them under bird_template, then
 * invalidates the engine cache.
 */
package is.meldetix.bird;

/**
 * @hidden
 */
public final class BirdTemplate extends BirdBaseObject {

    BirdTemplate(BirdDatabase db) {
        super(db);
    }

    public final void setName(String s) {
        h.put( "name", s );
    }

    public final void setBody(String s) {
        h.put( "body", s );
    }

    public final void save() throws BirdException {
        // Only new templates with no type set get DEFAULT; existing ones keep theirs.
        if( is_new && !h.containsKey("type") ) h.put( "type", "DEFAULT" );
        save("bird_template");
        db.engine.cache.invalidate();
    }

}
