/*
 * Holds one session's settings in final fields set once by the constructor, so BelleLorService's
 * worker thread and form callback read values that do not change under them.
 */
package com.bellelor.android;

/**
 * What one VPN session needs: the gateway's host and port, the user's name, and the password of
 * the stored client certificate.
 */
public class StateDelegate {
  private final String hostname;
  /**
   * A boxed Integer, so it may be null; connect joins it into the host:port text.
   */
  private final Integer port;
  private final String username;
  private final String certPassword;

  public StateDelegate(String hostname, Integer port, String username, String certPassword) {
    this.hostname = hostname;
    this.port = port;
    this.username = username;
    this.certPassword = certPassword;
  }

  public String getHostname() {
    return hostname;
  }

  public Integer getPort() {
    return port;
  }

  public String getUsername() {
    return username;
  }

  public String getCertPassword() {
    return certPassword;
  }
}
