package is.meldetix.datapump;

/**
 * Per-record filter that a DataTarget can hold through setCriteria.
 */
public interface Criteria 
{
  /**
   * Return true if current record "h" from "DataTarget t"
   * fullfills any kind of criteria to be processed
   * Any throwable exception during processing must be caught.
   */
  boolean isCriteria(DataTarget t, java.util.Hashtable h)
    throws DataException;
}
