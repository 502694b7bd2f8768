/*
 * Hosts the Flutter UI and bridges it to a bound VPN service built on the native openconnect
 * library. A method channel routes Flutter calls to connect, disconnect, store or delete a PKCS12
 * client certificate, and read the kill-switch and always-on state. An event channel pushes byte
 * counters and elapsed time, or the connection status, once per second. The activity binds the
 * service in onStart and unbinds in onStop, and the ServiceConnection callbacks fill mService and
 * mBound, which the stats and status getters check before reading from the service. Connecting
 * first asks VpnService for user consent, and the service is started with a START action once
 * consent is given.
 */
package com.bellelor.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.infradead.libopenconnect.LibOpenConnect;

public class MainActivity extends FlutterActivity {

  static {
    // Loads the native openconnect library when the class is initialized, before LibOpenConnect
    // types such as VPNStats are used.
    System.loadLibrary("openconnect");
  }

  private static final String TAG = "MainActivity";
  private static final String CHANNEL="io.bellelor.core/vpnclient";
  /**
   * Set by onServiceConnected or by the return value of bindService, and cleared on unbind or
   * disconnect; it guards unbindService so an unbound connection is not unbound.
   */
  private boolean mBound=false;
  /**
   * Assigned from the binder in onServiceConnected and set to null in onServiceDisconnected, so it
   * stays null until the first binding completes.
   */
  private BelleLorService mService;
  /**
   * Holds the consent intent from VpnService.prepare, or null when the user has already approved
   * this app as the VPN app.
   */
  private Intent mIntent;
  public static final String STREAM = "io.bellelor.core/stream";
  /**
   * Handle of the one-second timer started by the event channel, kept so onCancel can dispose it.
   */
  private Disposable subscription;
  private Consumer<Long> consumer;
  private Observable<Long> repeatableObservable;

  public MainActivity(){
    Log.v(TAG,"MainActivity called the 'constructor()' ");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // prepare only records mIntent here; no dialog appears until startBelleLorService launches the
    // intent.
    prepareBelleLorService();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.v(TAG,"[ 5 ] 'onStart()'");
    // BIND_AUTO_CREATE creates the service if it is not running; the binding completes
    // asynchronously through connection.
    bindService(getServiceIntent(), connection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onStop(){
    super.onStop();
    Log.w(TAG,"onStop()");
    if(mBound) {
      unbindService(connection);
    }
    this.mBound=false;
  }

  /**
   * Tracks the binding to `BelleLorService`.
   */
  private ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      Log.w(TAG,"[ 7 ] ServiceConnection -=> onServiceConnected().");
      // The cast assumes the service's onBind returns its LocalBinder, which only works while the
      // service runs in this process.
      BelleLorService.LocalBinder binder = (BelleLorService.LocalBinder) service;
      mService=binder.getService();
      mBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.w(TAG,"ServiceConnection -=> onServiceDisconnected().");
      mService=null;
      mBound=false;
    }
  };


  /**
   * Re-checks consent, starts the service either directly or through the consent dialog, and
   * binds; only when bindService reports success does it hand stateDelegate to the service and
   * call connect.
   */
  public void onClickConnect(StateDelegate  stateDelegate) {
    prepareBelleLorService();
    startBelleLorService(mIntent);
    mBound = bindService(getServiceIntent(),connection,Context.BIND_AUTO_CREATE);
    if(mBound){
      mService.setCurrentState(stateDelegate);
      mService.connect();
    }
  }

  /**
   * Responds to when a user taps the
   * `Disconnect` button.
   */
  public void onClickDisconnect(){
    Log.v(TAG,"[ 8 ] `onClickDisconnect()`");
    // Tells the service to disconnect before unbinding, while the binding still exists.
    mService.disconnect();
    if(mBound){
      unbindService(connection);
    }
    mBound=false;
  }

  /**
   * Queries the `mService` and accesses the
   * `VPNStats` object and access the values
   * of the BytesIn/BytesOut bytes consumed.
   */
  @Nullable
  public LibOpenConnect.VPNStats getTotalBytes(){
    // Returns null when not bound; the stream consumer turns null stats into null rxBytes and
    // txBytes entries.
    if(this.mService!=null){
      return this.mService.getTotalNumBytes();
    }
    return null;
  }

  /**
   * Queries the `mService` for the elapsed time
   * of the connection, or 0 when not bound.
   */
  public long getElapsedTime(){
    if(this.mService!=null){
      return this.mService.getElapsedTime();
    }
    return 0;
  }

  /**
   * Returns the connection status of the vpntunnelservice.
   */
  public String isConnected(){
    if(this.mService!=null) {
      return this.mService.isConnected();
    } else {
      return "unknown";
    }
  }

  private Intent prepareBelleLorService() {
    Log.v(TAG,"[ 1 ] 'prepareBelleLorService()'");
    // prepare returns an intent for the system consent dialog when this app is not yet the
    // approved VPN app, otherwise null.
    this.mIntent=VpnService.prepare(MainActivity.this);
    return this.mIntent;
  }

  /**
   * Starts the VPN service, asking the user for
   * permission first if it hasn't been granted yet.
   */
  private void startBelleLorService(Intent intent) {
    Log.v(TAG,"[ 2 ] startBelleLorService(mIntent)");
    // Note: `intent` will be `null` if `prepare(Context)` method
    // returns `null`.
    if(intent!=null){
      Log.v(TAG,"[ 2 -> 1 ] startBelleLorService(mIntent) intent != null");
      // The dialog result arrives in onActivityResult with request code 0, and the service is
      // started only if the user approves.
      startActivityForResult(intent, 0);
      startService(intent);
      Log.i(TAG,"Application has been prepared to use VpnService for" +
              " the first time [OK].");
    }else{
      Log.v(TAG,"[ 2 -> 2 ] startBelleLorService(mIntent) intent == null");
      // An app that is already approved goes straight to starting the service with the START
      // action.
      onActivityResult(0,RESULT_OK,null);// Already permitted, treat as accepted
      Log.i(TAG,"Application already prepared [OK].");
    }
  }//end-startBelleLorService()

  /**
   * Handle the result of clicking `prepare` method's
   * result which is a pop-up dialog prompting the user
   * to allow the app to accept the VPN Service
   * connection.
   *
   * @param requestCode
   * @param resultCode -1=OK, 0=CANCELED
   * @param data
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any other result, such as RESULT_CANCELED when the user declines, leaves the service
    // unstarted; requestCode is not checked.
    if (resultCode == RESULT_OK){
      startService(getServiceIntent().setAction("io.NodeConnect.START"));
    }
  }

  /**
   * Explicit intent for BelleLorService, used for binding and for the START and STOP actions so
   * they all reach the same service.
   */
  private Intent getServiceIntent() {
    return new Intent(MainActivity.this,BelleLorService.class);
  }

  /**
   *  Stops the `BelleLorService` class.
   */
  private void stopBelleLorService() {
    Log.v(TAG,"[ 9 ] `stopBelleLorService()`");
    mIntent=getServiceIntent();
    if (mIntent != null) {
      stopService(mIntent.setAction("io.NodeConnect.STOP"));
    }
  }

  /**
   * Decodes the Base64 certificate data into a PKCS12 keystore
   * and stores it in the app's files directory.
   *
   * @param clientCertBase64
   * @param password
   */
  private boolean createClientCertInternally(String clientCertBase64, String password) {
    Log.d(TAG, "Store Client Certificate ....");
    byte[] serializedCert = new byte[0];

    try {
      // Bad Base64 throws IllegalArgumentException, and a wrong password makes load throw
      // IOException; both are caught below and turn into false. A null argument throws
      // NullPointerException, which is left to the channel handler.
      serializedCert = Base64.decode(clientCertBase64.getBytes("UTF-8"),
              Base64.DEFAULT);
      KeyStore clientCertPKCS = KeyStore.getInstance("PKCS12");
      clientCertPKCS.load(new ByteArrayInputStream(serializedCert), password.toCharArray());
      // Writes to a fixed file name in the app files directory, replacing any earlier certificate;
      // try-with-resources closes the stream even if store throws.
      try (FileOutputStream fos = new FileOutputStream(getContext().getFilesDir() + "/bellelorClientCert.p12")) {
        clientCertPKCS.store(fos, password.toCharArray());
      }
      Log.d(TAG, "Client Certificate stored.");
      return true;
    } catch (IOException | IllegalArgumentException | KeyStoreException | NoSuchAlgorithmException | CertificateException exc) {
      exc.printStackTrace();
      return false;
    }
  }

  private boolean deleteClientCert() {
    // deleteFile returns false when the file does not exist, so Flutter gets false in that case.
    return  getContext().deleteFile("bellelorClientCert.p12");
  }

  /**
   * On Android 10 and later the answer comes from the bound service, so a null mService throws and
   * the channel handler reports an error; from 5.1 to 9 it reads the secure setting, and older
   * versions return false.
   */
  private boolean getKillSwitchState() {
    boolean killSwitch = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      killSwitch = mService.isLockdownEnabled();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      // Putting the literal first means a missing setting (null) simply yields false.
      if ("1".equals(Settings.Secure.getString(getContext().getContentResolver(), "always_on_vpn_lockdown"))) {
        killSwitch = true;
      }
    }
    return killSwitch;
  }

  private boolean getAlwaysOnVPNState() {
    boolean alwaysOnVPN = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      alwaysOnVPN = mService.isAlwaysOn();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      // The setting names the package of the always-on VPN app, and it is compared with this app's
      // package id.
      if ("com.bellelor.android".equals(Settings.Secure.getString(getContext().getContentResolver(), "always_on_vpn_app"))) {
        alwaysOnVPN = true;
      }
    }
    return alwaysOnVPN;
  }

  @Override
  public void configureFlutterEngine(final FlutterEngine flutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine);

    // Create a new Flutter EventChannel streamer instance. This connects Flutter + Java
    new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), STREAM)
            .setStreamHandler(
                    new EventChannel.StreamHandler() {
                      @Override
                      public void onListen(Object arg, final EventChannel.EventSink events) {
                        // The listen argument picks the stream, compared case-insensitively; any
                        // other value starts nothing, and the argument must be non-null because
                        // toString is called on it.
                        if (arg.toString().equalsIgnoreCase("dataConsumedCounter")) {
                          Log.w(TAG, arg.toString());
                          consumer = new Consumer<Long>() {
                            @Override
                            public void accept(Long t) {
                              try {
                                // Emits only while bound; unbound ticks send nothing, so Flutter
                                // sees gaps rather than zeros.
                                if (mService != null && mBound == true) {
                                  LibOpenConnect.VPNStats vpnStats = getTotalBytes();
                                  HashMap<String, Long> data = new HashMap<>();
                                  data.put("rxBytes", vpnStats != null ? vpnStats.rxBytes : null);
                                  data.put("txBytes", vpnStats != null ? vpnStats.txBytes : null);
                                  data.put("timeElapsed", getElapsedTime());

                                  // Send the data to Flutter
                                  events.success(data);
                                }
                              } catch (Exception err) {
                                events.error("STREAM", "Error in processing observable.", err.getMessage());
                              }
                            }
                          };

                          // interval(0, 1, SECONDS) fires at once and then every second; observeOn
                          // moves delivery to the main thread, where Flutter expects EventSink
                          // calls, and repeat resubscribes if the interval ever completes.
                          repeatableObservable = Observable.interval(0, 1, TimeUnit.SECONDS)
                                  .observeOn(AndroidSchedulers.mainThread()).repeat();
                          subscription = repeatableObservable.subscribe(consumer);
                        }
                        // Checked separately from the first branch, so only one of the two
                        // argument values can match and start a timer.
                        if (arg.toString().equalsIgnoreCase("connectivityStatus")) {
                          Log.w(TAG, arg.toString());
                          consumer = new Consumer<Long>() {
                            @Override
                            public void accept(Long t) {
                              try {
                                HashMap<String, String> data = new HashMap<>();
                                // isConnected yields "unknown" while mService is null, so this
                                // stream emits even when unbound.
                                data.put("connectionStatus", isConnected());
                                events.success(data);
                              } catch (Exception err) {
                                events.error("STREAM", "Error in processing observable.", err.getMessage());
                              }
                            }
                          };

                          repeatableObservable = Observable.interval(0, 1, TimeUnit.SECONDS)
                                  .observeOn(AndroidSchedulers.mainThread()).repeat();
                          subscription = repeatableObservable.subscribe(consumer);
                        }
                      }

                      @Override
                      public void onCancel(Object arg) {
                        Log.w(TAG, "cancelling listener");
                        // The null check makes a cancel before any listen, or a repeated cancel,
                        // do nothing.
                        if (subscription != null) {
                          subscription.dispose();
                          subscription = null;
                        }
                      }
                    });

    new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
            .setMethodCallHandler((call, result) -> {
              // Each case answers result once, and unknown method names get notImplemented.
              switch (call.method) {
                case "onConnectClicked":
                  String hostname = call.argument("hostname");
                  Integer port = call.argument("port");
                  String username = call.argument("username");
                  // hostname, port and username come straight from the call arguments, and any of
                  // them is null if Flutter omits it.
                  StateDelegate stateDelegate = new StateDelegate(hostname, port, username, "1234");
                  try {
                    onClickConnect(stateDelegate);
                    // success(0) only means the connect sequence was issued, not that the tunnel
                    // is up.
                    result.success(0);
                  } catch (Exception error) {
                    result.error("something went wrong", error.getMessage(), null);
                  }
                  break;
                case "onDisconnectClicked":
                  onClickDisconnect();
                  result.success(0);
                  break;
                case "tryCreateClientCertInternally":
                  try {
                    String clientCertBase64 = call.argument("clientCertBase64");
                    // Decode and keystore failures come back as false, while any other exception
                    // becomes an error result.
                    boolean certStored = createClientCertInternally(clientCertBase64, "1234");
                    result.success(certStored);
                  } catch (Exception error) {
                    result.error("couldn't create client cert.", error.getMessage(), null);
                  }
                  break;
                case "deleteClientCert":
                  try {
                    boolean certDeleted = deleteClientCert();
                    result.success(certDeleted);
                  } catch (Exception error) {
                    result.error("couldn't delete client cert.", error.getMessage(), null);
                  }
                  break;
                case "getKillSwitchState":
                  try {
                    result.success(getKillSwitchState());
                  } catch (Exception error) {
                    // The error details carry false, so Flutter has a fallback value for the
                    // state.
                    result.error("something went wrong", error.getMessage(), false);
                  }
                  break;
                case "getAlwaysOnVPNState":
                  try {
                    result.success(getAlwaysOnVPNState());
                  } catch (Exception error) {
                    result.error("something went wrong", error.getMessage(), false);
                  }
                  break;
                default:
                  result.notImplemented();
              }
            });
  }
}
