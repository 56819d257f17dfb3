package is.meldetix.datapump;

/**
 * <p>DataPump error listener interface.</p>
 */
public interface DataPumpErrorListener 
{
  /**
   * Called when reading from the source fails for the current record "h".
   */
  boolean onSourceError(Transformation t, DataSource source, java.util.Hashtable h, Exception e) throws DataException;

  /**
   Return true in case the error was successfully handle or false in case the record should be retried in postprocessing if keep_error/fix_error is configured to do so that is. If false is returned then the error is propagated.
   */
  boolean onTargetError(Transformation t, DataSource source, DataTarget target, java.util.Hashtable h, Exception e) throws DataException;
}
