/*
 * Data source that adds nothing to DataSourceImpl's inherited behaviour.
 */
package is.meldetix.datapump;

public class NullDataSource extends DataSourceImpl 
{
}
