package is.meldetix.bird;

/**
 * Factory class to get a <code>BirdSession</code>.
 */

public final class BirdFactory
{
    private BirdFactory() {}

    /**
     * Returns the BirdEngine instance as a session.
     * 
     */
    public final static BirdSession createSession() 
    {
        // Every call returns the same engine instance.
        return BirdEngine.getInstance();
    }
}
