package eu.almevik.morena.wia;

/**
 * Hears the new value of an item property that a WIA device reports back.
 */
public interface DevicePropertyChangeListener {

	/**
	 * @param property the property with its new value
	 */
	void itemPropertyChanged(SupportedPropertyValues property);
}
