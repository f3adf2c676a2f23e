package eu.almevik.morena.indi;

/** Tasks for processing property updates
 *
 */
public interface SetPropertyTask {

    /**
     * offer next property update to the task
     * @param obj
     *           the property update
     */
    public void offerToFinish(IndiDevice.SetPropertyData obj);
    /**
     *  Check if obj is a property we are looking for 
     * @param obj
     *           the property update
     * @return
     *            true in case object matched
     */
    public boolean matchProperty(IndiDevice.SetPropertyData obj);
}
