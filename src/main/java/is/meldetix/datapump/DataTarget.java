package is.meldetix.datapump;

/**
 * <p>Datatarget interface is responsible for putting records to specified target</p>
 */
public interface DataTarget 
{
  /**
   * Define methods to be used by target.
   * create,update/cancel,synch/deactivate,clear&create,clear,update,create
   */
  final static int 
    CREATE=0, 
    UPDATE=1, 
    SYNCH=2, 
    CLEAR_CREATE=3, 
    CLEAR=4, 
    UPDATE_ONLY=5, 
    CREATE_ONLY=6;

  void setParameter(String name, String value);


  /**
   <p>Using this method you select the method for this target</p>
   */
  void setMethod(int method);
  
  /**
   * The criteria can be null; this interface does not say how a target uses it.
   */
  void setCriteria(Criteria criteria);
  Criteria getCriteria();


  /**
   <p>Return the method selected for this target</p>
   */
  int getMethod();
  
  String getParameter(String name);
  

  void setName(String name);

  
  String getName();
  
  
  void setLog(is.meldetix.log.Log log);


  is.meldetix.log.Log getLog();


  void open() throws DataException;
  
  
  void close() throws DataException;
  
  
  void start() throws DataException;
  
  
  void stop() throws DataException;
  
  
  /**
   * Writes one record, whose values are keyed by field alias or by name.
   */
  void putRecord(java.util.Hashtable h) throws DataException;

  
  void addField(Field field);

  
  /**
   * Sets the name used for synchronisation; the default is "SYNCH".
   */
  void setSynch(String name);
  

  /**
   *<p>Add a field name into the list of keys.</p>
   */
  void addKey(String name);
}
