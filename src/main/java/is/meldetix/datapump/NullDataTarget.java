/*
 * Data target that adds nothing to DataTargetImpl's inherited behaviour.
 */
package is.meldetix.datapump;

public class NullDataTarget extends DataTargetImpl 
{
}
