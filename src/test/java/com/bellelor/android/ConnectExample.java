/*
 * Plays one whole session against a loopback gateway: it stores the certificate read from the file
 * named by -Dp12, connects, and watches the status and data streams for a few seconds each. It
 * then disconnects, watches status again and deletes the certificate. Replies and events are
 * printed, not asserted.
 */
package com.bellelor.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start with the hosts played: Robolectric launches MainActivity as Android would, a
 * loopback gateway sends -Dgateway.text, and this class calls the channels as the Dart app does,
 * printing every reply and event. Its name keeps it out of a plain `mvn test`; README.md says how
 * to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectExample {
  /**
   * The activity is launched when the instance is made, before run starts.
   */
  private final DartCaller dart = new DartCaller(DartCaller.launch().get());

  @Test
  public void run() throws Exception {
    byte[] p12 = Files.readAllBytes(Paths.get(System.getProperty("p12")));
    try (DartCaller.Gateway gateway = new DartCaller.Gateway(System.getProperty("gateway.text"))) {
      call("tryCreateClientCertInternally", "clientCertBase64", Base64.encodeToString(p12, Base64.DEFAULT));
      // The gateway listens on a free port, so port() is the port the app must dial.
      call("onConnectClicked", "hostname", DartCaller.LOOPBACK, "port", gateway.port(),
              "username", System.getProperty("username"));
      listen("connectivityStatus", 3);
      listen("dataConsumedCounter", 3);
      call("onDisconnectClicked");
      listen("connectivityStatus", 2);
      call("deleteClientCert");
    }
  }

  private void call(String method, Object... keysAndValues) {
    System.out.println(method + " -> " + dart.call(method, keysAndValues));
  }

  /** Listens for some seconds of real time, with the main looper's clock kept in step. */
  private void listen(String stream, int seconds) throws InterruptedException {
    dart.listen(stream, event -> System.out.println(stream + ": " + event));
    // Ten 100 ms steps per second: 3 seconds gives 30 sleeps, and each also moves the main looper
    // 100 ms so its posted work runs.
    for (int i = 0; i < seconds * 10; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
    dart.cancel();
  }
}
