package is.meldetix.datapump;

/**
 * <p>DataPump listener interface.</p>
 */
public interface DataPumpListener 
{
  /**
   * Called after the source has been opened.
   */
  void doPostOpen(DataSource source, java.util.Hashtable h) throws DataException;

  /**
   * The pre/post save hooks surround the write of record "h" to the target.
   */
  void doPreSave(DataSource source, DataTarget target, java.util.Hashtable h) throws DataException;

  void doPostSave(DataSource source, DataTarget target, java.util.Hashtable h) throws DataException;

  /**
   * The pre/post transformation hooks surround one whole transformation run.
   */
  void doPreTransformation(Transformation t) throws DataException;

  void doPostTransformation(Transformation t) throws DataException;

  /**
   <p>Return true if you want to run the transformation or return false if you reject the processing of the transformation. For example the Query-transformations can not be processed if there are errors backtagged. You want to make sure this returns true before processing.</p>
   <p>Returning false means that the transformation processing is skipped and the FINAL transformations are still processed.</p>
   */
  boolean queryRun(is.meldetix.datapump.Transformation t) throws is.meldetix.datapump.DataException;
}
