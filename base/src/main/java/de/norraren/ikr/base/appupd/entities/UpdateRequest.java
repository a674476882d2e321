package de.norraren.ikr.base.appupd.entities;

/**
 * Body of the request to the update service, sent as JSON: {"appName": ..., "os": ...}.
 */
public class UpdateRequest {

  private String appName;
  private String os;

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public String getOs() {
    return os;
  }

  public void setOs(String os) {
    this.os = os;
  }

}
