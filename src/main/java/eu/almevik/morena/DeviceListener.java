package eu.almevik.morena;

/**
 * Told by a Manager of devices that come and go.
 */
public interface DeviceListener {

  /**
   * A device was attached.
   * @param device the new device
   */
  void deviceConnected(Device device);

  /**
   * A device was removed.
   * @param device the removed device
   */
  void deviceDisconnected(Device device);
}
