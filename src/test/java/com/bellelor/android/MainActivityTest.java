/*
 * Checks MainActivity through its channels as the Dart side would: storing and deleting the
 * certificate, binding and starting the service on consent, connecting to a loopback gateway,
 * counting bytes and time, disconnecting, failing, and the kill switch queries. RxJava's
 * computation scheduler is replaced by a TestScheduler, so time-based work on it moves only when
 * tickUntil advances it, together with the main looper's clock. Each test launches its own
 * activity, and the handler is reset afterwards so the replacement does not reach other test
 * classes.
 */
package com.bellelor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final TestScheduler ticks = new TestScheduler();
  private ActivityController<MainActivity> controller;
  private DartCaller dart;

  @Before
  public void launch() {
    // Set before launch, so computation work that the activity starts already runs on ticks.
    RxJavaPlugins.setComputationSchedulerHandler(scheduler -> ticks);
    controller = DartCaller.launch();
    dart = new DartCaller(controller.get());
  }

  @After
  public void resetTicks() {
    RxJavaPlugins.reset();
  }

  /**
   * One secret key under alias client, stored with the same password that
   * storesTheClientCertificate later opens the saved file with.
   */
  static String pkcs12Base64() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setEntry("client", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
            new KeyStore.PasswordProtection("1234".toCharArray()));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    store.store(out, "1234".toCharArray());
    return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
  }

  /** Lets a second of stream ticks pass, until done or about five real seconds. */
  private void tickUntil(BooleanSupplier done) throws InterruptedException {
    // The condition is checked before each round, so a condition that already holds returns
    // without moving time.
    for (int i = 0; !done.getAsBoolean(); i++) {
      assertTrue("timed out", i < 250);
      Thread.sleep(20);
      // The scheduler moves before the looper, so work it posts to the main thread runs in the
      // same round.
      ticks.advanceTimeBy(1, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
  }

  private List<Object> listen(String stream) {
    List<Object> events = new ArrayList<>();
    dart.listen(stream, events::add);
    return events;
  }

  private static Object last(List<Object> events, String key) {
    // Key of the newest event, which must be a Map; null while no event has arrived, so waits such
    // as "connected".equals(...) stay false.
    return events.isEmpty() ? null : ((Map<?, ?>) events.get(events.size() - 1)).get(key);
  }

  /**
   * Stores a certificate, starts a gateway that will send text, connects as alice and waits for
   * connected. The caller must already listen into status and must close the returned gateway.
   */
  private DartCaller.Gateway connect(String text, List<Object> status) throws Exception {
    assertEquals(true, dart.call("tryCreateClientCertInternally", "clientCertBase64", pkcs12Base64()));
    DartCaller.Gateway gateway = new DartCaller.Gateway(text);
    assertEquals(0, dart.call("onConnectClicked",
            "hostname", DartCaller.LOOPBACK, "port", gateway.port(), "username", "alice"));
    tickUntil(() -> "connected".equals(last(status, "connectionStatus")));
    return gateway;
  }

  @Test
  public void storesTheClientCertificate() throws Exception {
    assertEquals(true, dart.call("tryCreateClientCertInternally", "clientCertBase64", pkcs12Base64()));
    KeyStore stored = KeyStore.getInstance("PKCS12");
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bellelorClientCert.p12");
    try (FileInputStream in = new FileInputStream(file)) {
      stored.load(in, "1234".toCharArray());
    }
    assertTrue(stored.containsAlias("client"));
    // Runs the same store again with SDK_INT set to 25, which must also answer true.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
    assertEquals(true, dart.call("tryCreateClientCertInternally", "clientCertBase64", pkcs12Base64()));
  }

  @Test
  public void refusesACertificateThatDoesNotDecodeOrOpen() {
    // Both inputs must answer false, not an error.
    assertEquals(false, dart.call("tryCreateClientCertInternally", "clientCertBase64", "%%%"));
    assertEquals(false, dart.call("tryCreateClientCertInternally", "clientCertBase64", "bm03OWMeq4H4g0IteeJ="));
  }

  @Test
  public void deletesTheStoredCertificateOnce() throws Exception {
    dart.call("tryCreateClientCertInternally", "clientCertBase64", pkcs12Base64());
    assertEquals(true, dart.call("deleteClientCert"));
    // The second delete finds nothing and answers false.
    assertEquals(false, dart.call("deleteClientCert"));
  }

  @Test
  public void unknownMethodIsNotImplemented() {
    assertEquals("notImplemented", dart.call("reboot"));
  }

  @Test
  public void bindsWhileStartedAndStartsTheServiceOnlyOnConsent() {
    var app = shadowOf(RuntimeEnvironment.getApplication());
    // Launch left exactly one bound connection.
    assertEquals(1, app.getBoundServiceConnections().size());
    // Cleared so that only starts caused by the two results below are seen.
    app.clearStartedServices();
    controller.get().onActivityResult(0, Activity.RESULT_CANCELED, null);
    assertNull(app.getNextStartedService());
    controller.get().onActivityResult(0, Activity.RESULT_OK, null);
    assertEquals("io.NodeConnect.START", app.getNextStartedService().getAction());
    // Stopping the activity unbinds it.
    controller.stop();
    assertEquals(0, app.getBoundServiceConnections().size());
  }

  @Test
  public void connectsToTheGatewayAsTheUser() throws Exception {
    try (DartCaller.Gateway gateway = connect("", listen("connectivityStatus"))) {
      // The request line carries the username given to onConnectClicked.
      assertEquals("CONNECT alice", gateway.request.get(5, TimeUnit.SECONDS));
    }
  }

  @Test
  public void countsTheBytesAndTimeOfTheSession() throws Exception {
    try (DartCaller.Gateway gateway = connect("0123456789", listen("connectivityStatus"))) {
      // Ends the connectivityStatus subscription before dataConsumedCounter is listened to.
      dart.cancel();
      List<Object> data = listen("dataConsumedCounter");
      tickUntil(() -> Long.valueOf(10).equals(last(data, "rxBytes")));
      // Only the request line was sent, so txBytes is 13 characters plus CR LF, or 15 bytes, while
      // rxBytes counted the 10 the gateway sent.
      assertEquals((long) "CONNECT alice\r\n".length(), last(data, "txBytes"));
      long elapsed = (Long) last(data, "timeElapsed");
      // Under Robolectric, SystemClock follows the looper's idleFor, so each round adds a second
      // and a later event must show a larger timeElapsed.
      tickUntil(() -> (Long) last(data, "timeElapsed") > elapsed);
    }
  }

  @Test
  public void disconnectClosesTheSession() throws Exception {
    List<Object> status = listen("connectivityStatus");
    try (DartCaller.Gateway gateway = connect("", status)) {
      assertEquals(0, dart.call("onDisconnectClicked"));
      tickUntil(() -> "disconnected".equals(last(status, "connectionStatus")));
      // True means the client closed its socket rather than sending more.
      assertEquals(true, gateway.closedByClient.get(5, TimeUnit.SECONDS));
    }
  }

  @Test
  public void failedConnectionsEndDisconnected() throws Exception {
    List<Object> status = listen("connectivityStatus");
    int closedPort;
    // Opened and closed at once, leaving a port with nothing listening.
    try (DartCaller.Gateway closed = new DartCaller.Gateway("")) {
      closedPort = closed.port();
    }
    dart.call("tryCreateClientCertInternally", "clientCertBase64", pkcs12Base64());
    dart.call("onConnectClicked", "hostname", DartCaller.LOOPBACK, "port", closedPort, "username", "alice");
    tickUntil(() -> "disconnected".equals(last(status, "connectionStatus")));

    // Second case: with no certificate stored, the attempt ends before any request reaches the
    // gateway.
    dart.call("deleteClientCert");
    try (DartCaller.Gateway gateway = new DartCaller.Gateway("")) {
      // Without this, events from the first attempt would end the wait at once.
      status.clear();
      dart.call("onConnectClicked", "hostname", DartCaller.LOOPBACK, "port", gateway.port(), "username", "alice");
      tickUntil(() -> "disconnected".equals(last(status, "connectionStatus")));
      assertTrue(!gateway.request.isDone());
    }
  }

  @Test
  public void killSwitchAndAlwaysOnComeFromTheBoundService() {
    assertEquals(false, dart.call("getKillSwitchState"));
    assertEquals(false, dart.call("getAlwaysOnVPNState"));

    // A second launch whose bind cannot reach the service, so the queries answer errors until
    // SDK_INT is 28, when they answer false.
    shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
            new ComponentName(RuntimeEnvironment.getApplication(), BelleLorService.class));
    DartCaller unbound = new DartCaller(DartCaller.launch().get());
    assertTrue(((String) unbound.call("getKillSwitchState")).startsWith("error"));
    assertTrue(((String) unbound.call("getAlwaysOnVPNState")).startsWith("error"));
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    assertEquals(false, unbound.call("getKillSwitchState"));
    assertEquals(false, unbound.call("getAlwaysOnVPNState"));
  }
}
