/*
 * launch wires the service binding and VPN consent into Robolectric before it starts MainActivity.
 * An instance then looks up, by channel name, the handlers that the activity registered, and calls
 * them directly. A reply is therefore seen on the caller's thread only when the handler answers at
 * once. Gateway is a one-client loopback server for the VPN to reach.
 */
package com.bellelor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

/** Plays the hosts for the tests and the example: Android around MainActivity, and the Dart app. */
class DartCaller {
  static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
  private final BinaryMessenger messenger;

  DartCaller(MainActivity activity) {
    // The activity must be created first, since the stub engine exists only after onCreate.
    messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
  }

  /**
   * Registers the service binding, gives VPN consent and launches MainActivity. As on Android,
   * unbinding does not call onServiceDisconnected.
   */
  static ActivityController<MainActivity> launch() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    Intent intent = new Intent(app, BelleLorService.class);
    // Every bind to this component gets the onBind result of a service built and created here; the
    // intent has no VPN action, so that result is the LocalBinder.
    shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
            Robolectric.buildService(BelleLorService.class, intent).create().get().onBind(intent));
    // With a null prepare result, VpnService.prepare reports consent as already given and returns
    // no intent.
    ShadowVpnService.setPrepareResult(null);
    // setup runs create, start, postCreate, resume and visible, so the binding and the channels
    // exist when it returns.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Calls the method channel; answers the reply, "notImplemented" or "error: code: message". */
  Object call(String method, Object... keysAndValues) {
    Map<String, Object> arguments = new HashMap<>();
    // Keys and values alternate: ("m", "port", 443) gives {port=443}; an odd count fails on the
    // missing value.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    // Holds the answer only if the handler replies before onMethodCall returns; otherwise call
    // returns null.
    Object[] reply = new Object[1];
    ((MethodChannel.MethodCallHandler) messenger.getMessageHandler("io.bellelor.core/vpnclient"))
            .onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
              @Override
              public void success(Object result) {
                reply[0] = result;
              }

              @Override
              public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[0] = "error: " + errorCode + ": " + errorMessage;
              }

              @Override
              public void notImplemented() {
                reply[0] = "notImplemented";
              }
            });
    return reply[0];
  }

  void listen(String stream, Consumer<Object> onEvent) {
    // The stream's name goes to the shared handler as the onListen arguments.
    streamHandler().onListen(stream, new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
        onEvent.accept(event);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        onEvent.accept("error: " + errorCode + ": " + errorMessage);
      }
    });
  }

  void cancel() {
    streamHandler().onCancel(null);
  }

  private EventChannel.StreamHandler streamHandler() {
    return (EventChannel.StreamHandler) messenger.getMessageHandler(MainActivity.STREAM);
  }

  /** A loopback gateway on a free port: reads the request line, sends text, waits for the close. */
  static class Gateway implements AutoCloseable {
    /**
     * Port 0 takes a free port, on loopback only, with a backlog of one.
     */
    final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    /**
     * The client's first line without its line end, or null if the client closed before sending
     * one.
     */
    final CompletableFuture<String> request = new CompletableFuture<>();
    /**
     * True when the client closes after the reply; false if it sends another byte instead.
     */
    final CompletableFuture<Boolean> closedByClient = new CompletableFuture<>();

    Gateway(String text) throws IOException {
      Thread thread = new Thread(() -> {
        try (Socket socket = server.accept()) {
          BufferedReader in = new BufferedReader(
                  new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
          request.complete(in.readLine());
          socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
          closedByClient.complete(in.read() == -1);
        } catch (IOException e) {
          // Both futures fail, also when close() ends accept before any client came, so waiters
          // get an exception instead of blocking.
          request.completeExceptionally(e);
          closedByClient.completeExceptionally(e);
        }
      });
      // A daemon, so a gateway that nobody reached does not keep the JVM running.
      thread.setDaemon(true);
      thread.start();
    }

    int port() {
      return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
      server.close();
    }
  }
}
