package is.meldetix.datapump;

/**
 * <p>DataSource interface is used for all the datapump source objects to interact with the framework
for all of them.</p>
 */
public interface DataSource 
{
  /**
   * Implementations may ignore a null value.
   */
  void setParameter(String key, String value);


  String getParameter(String key);


  void setName(String name);


  String getName();
  
  
  void setLog(is.meldetix.log.Log log);


  /**
   * Every implementation of the DataPump interface must implement this method and return the
   * Log object being used for logging in the DataPumpFramework.
   */
  is.meldetix.log.Log getLog();
  
  
  /**
   * Implementation should override this method if it needs to perform any initiation of
   * itself before each transformation, before start and getRecord() is called
   */
  void open() throws DataException;


  /**
   * Implementation should override this method if it needs to perform any clean-up of
   * itself after each transformation has been processed, after close and before next transformation
   */
  void close() throws DataException;


  /**
   * Implementation should override this method if it needs to perform any initiation of
   * itself before start() and getRecord() is called
   */
  void start() throws DataException;


  /**
   * Implementation should override this method if it needs to perform any clean-up of
   * itself after each transformation has been processed
   */
  void stop() throws DataException;
  
  
  /**
   * Return false if there are no more records
   */
  boolean getRecord(java.util.Hashtable h) throws DataException;
  
  
  /**
   * If defined, return TRUE/FALSE in backtag if this record was backtagged during processing.
   */
  void addBackTag(String name);


  /**
   * Add any placement information to the current record being posted.
   */
  void backTagRecord(java.util.Hashtable h) throws DataException;


  /**
   * Registers a field definition that the source will read.
   */
  void addField(Field field);
}
