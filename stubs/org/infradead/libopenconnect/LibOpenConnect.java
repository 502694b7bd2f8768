// Stand-in for OpenConnect's Java binding: no Maven artifact serves it, and a VPN protocol client
// would outgrow all its callers. There is no VPN protocol: makeCSTPConnection opens a plain TCP
// connection to host:port and sends one request line that names the user (tx), and mainloop counts
// what the gateway sends (rx) until the gateway closes or cancel() closes the socket.
package org.infradead.libopenconnect;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

public abstract class LibOpenConnect {
  public static final int OC_FORM_RESULT_OK = 0;

  public static class VPNStats {
    public long rxBytes;
    public long txBytes;
  }

  public static class FormOpt {
    public final String name;
    public String value;

    FormOpt(String name) {
      this.name = name;
    }
  }

  public static class AuthForm {
    public final List<FormOpt> opts = new ArrayList<>();
  }

  private String host;
  private int port;
  private String clientCert;
  private String username;
  private Socket socket;
  private volatile boolean cancelled;
  private volatile long rxBytes;
  private volatile long txBytes;

  public abstract int onProcessAuthForm(AuthForm authForm);

  public abstract void onStatsUpdate(VPNStats stats);

  /** Takes "host:port". */
  public int parseURL(String url) {
    // A host without a port fails here; OpenConnect accepts it and uses the default port.
    try {
      int colon = url.lastIndexOf(':');
      port = Integer.parseInt(url.substring(colon + 1));
      host = url.substring(0, colon);
      return 0;
    } catch (RuntimeException e) {
      return -1;
    }
  }

  public int setClientCert(String cert) {
    clientCert = cert;
    return 0;
  }

  /** Asks the form for username and password, then opens the client certificate with that password. */
  public int obtainCookie() {
    // Builds a fixed two-field form locally; OpenConnect gets its forms from the server.
    AuthForm form = new AuthForm();
    form.opts.add(new FormOpt("username"));
    form.opts.add(new FormOpt("password"));
    if (onProcessAuthForm(form) != OC_FORM_RESULT_OK) {
      return -1;
    }
    username = form.opts.get(0).value;
    try (InputStream in = new FileInputStream(clientCert)) {
      KeyStore.getInstance("PKCS12").load(in, form.opts.get(1).value.toCharArray());
      return 0;
    } catch (IOException | GeneralSecurityException e) {
      return -1;
    }
  }

  public int makeCSTPConnection() {
    try {
      Socket connection = new Socket(host, port);
      synchronized (this) {
        socket = connection;
      }
      if (cancelled) {
        connection.close();
        return -1;
      }
      byte[] request = ("CONNECT " + username + "\r\n").getBytes(StandardCharsets.UTF_8);
      connection.getOutputStream().write(request);
      txBytes += request.length;
      return 0;
    } catch (IOException e) {
      return -1;
    }
  }

  public int mainloop() {
    byte[] buffer = new byte[4096];
    try (InputStream in = socket.getInputStream()) {
      for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
        rxBytes += n;
      }
      return 0;
    } catch (IOException e) {
      return cancelled ? 0 : -1;
    }
  }

  public synchronized void cancel() {
    cancelled = true;
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException ignored) {
    }
  }

  /**
   * Calls onStatsUpdate at once on the caller's thread; in OpenConnect the stats arrive later from
   * the mainloop thread.
   */
  public void requestStats() {
    VPNStats stats = new VPNStats();
    stats.rxBytes = rxBytes;
    stats.txBytes = txBytes;
    onStatsUpdate(stats);
  }
}
