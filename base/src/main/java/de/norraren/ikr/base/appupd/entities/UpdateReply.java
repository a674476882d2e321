/*
 * Holds the version number and download URL of an update reply as plain get/set pairs with no
 * checks; both stay null until they are set.
 */
package de.norraren.ikr.base.appupd.entities;

/**
 * Reply of the update service, read from JSON: {"versionNumber": ..., "downloadUrl": ...}.
 */
public class UpdateReply {

  private String versionNumber;
  private String downloadUrl;

  public String getVersionNumber() {
    return versionNumber;
  }

  public void setVersionNumber(String versionNumber) {
    this.versionNumber = versionNumber;
  }

  public String getDownloadUrl() {
    return downloadUrl;
  }

  public void setDownloadUrl(String downloadUrl) {
    this.downloadUrl = downloadUrl;
  }

}
