/*
 * Carries the outcome of looking up a device: a status and, on success only, the device name.
 */
package de.norraren.ikr.diana.core.model;

public class DeviceIdentification {

  public enum IdentStatus {
    SUCCESS,
    NOTFOUND,
    FORBIDDEN,
    AMBIGUOUS,
    FAILURE
  }

  private final IdentStatus status;
  private final String device;


  public DeviceIdentification(IdentStatus status, String device) {
    this.status = status;
    this.device = device;
  }


  public DeviceIdentification(IdentStatus status) {
    this(status, null);
  }


  public IdentStatus getIdentStatus() {
    // A null status is reported as FAILURE.
    return (status != null ? status : IdentStatus.FAILURE);
  }


  public String getDevice() {
    // Any stored device is hidden unless the status is SUCCESS.
    return (status == IdentStatus.SUCCESS ? device : null);
  }


  @Override
  public String toString() {
    // Shows the raw fields, quoted, or NULL, without the mapping the getters apply.
    return "Status: " + (status == null ? "NULL" : ("\"" + status.toString() + "\"")) + ", Device: " + (device == null ? "NULL" : ("\"" + device + "\""));
  }

}
