package de.norraren.ikr.diana.core.model;

/**
 * Destination of the pseudonymized images (CTP HTTP import), as sent by MammoControl
 * ({@code getctpconfig}).
 */
public class CtpConfig {

  private String url;
  private String username;
  private String password;


  public String getUrl() {
    return url;
  }


  public String getUsername() {
    return username;
  }


  public String getPassword() {
    return password;
  }


  /**
   * Valid when a URL and the credentials are given.
   */
  public boolean isValid() {
    return url != null && !url.isEmpty() && username != null && password != null;
  }
}
