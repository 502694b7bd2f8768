/*
 * Each connect builds a fresh LibOpenConnect whose form callback answers from the StateDelegate
 * set at that moment. A worker thread then runs the URL, certificate, cookie and connection steps
 * in order, and stays in mainloop until the session ends. Fields that this thread writes and
 * callers on other threads read are volatile.
 */
package com.bellelor.android;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import org.infradead.libopenconnect.LibOpenConnect;

/**
 * Runs one OpenConnect session at a time on a worker thread, for the state that MainActivity hands
 * over, and answers its status and stats to the bound activity.
 */
public class BelleLorService extends VpnService {
  private static final String TAG = "BelleLorService";
  private final IBinder binder = new LocalBinder();
  private StateDelegate currentState;
  private volatile String status = "disconnected";
  private volatile LibOpenConnect session;
  private volatile LibOpenConnect.VPNStats lastStats;
  private volatile long connectedSince;

  public class LocalBinder extends Binder {
    public BelleLorService getService() {
      return BelleLorService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The system binds with VpnService's SERVICE_INTERFACE action and gets the platform binder;
    // every other bind gets LocalBinder, which hands back this object.
    if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
      return super.onBind(intent);
    }
    return binder;
  }

  public void setCurrentState(StateDelegate stateDelegate) {
    this.currentState = stateDelegate;
  }

  public void connect() {
    // Read once, so a later setCurrentState cannot change the credentials of this session.
    final StateDelegate state = currentState;
    final LibOpenConnect oc = new LibOpenConnect() {
      @Override
      public int onProcessAuthForm(AuthForm authForm) {
        for (FormOpt opt : authForm.opts) {
          opt.value = "username".equals(opt.name) ? state.getUsername() : state.getCertPassword();
        }
        return OC_FORM_RESULT_OK;
      }

      @Override
      public void onStatsUpdate(VPNStats stats) {
        lastStats = stats;
      }
    };
    // Published before the thread starts, so disconnect can cancel a session that is still in its
    // setup steps.
    session = oc;
    status = "connecting";
    new Thread(() -> {
      try {
        if (oc.parseURL(state.getHostname() + ":" + state.getPort()) == 0
                && oc.setClientCert(getFilesDir() + "/bellelorClientCert.p12") == 0
                && oc.obtainCookie() == 0
                && oc.makeCSTPConnection() == 0) {
          connectedSince = SystemClock.elapsedRealtime();
          status = "connected";
          oc.mainloop();
        }
      } finally {
        Log.i(TAG, "session ended");
        // Only the newest session may set disconnected; an older one that ends after a new connect
        // leaves the new status alone.
        if (session == oc) {
          status = "disconnected";
        }
      }
    }, "openconnect").start();
  }

  public void disconnect() {
    LibOpenConnect oc = session;
    if (oc != null) {
      oc.cancel();
    }
  }

  public LibOpenConnect.VPNStats getTotalNumBytes() {
    LibOpenConnect oc = session;
    if (oc != null) {
      oc.requestStats();
    }
    return lastStats;
  }

  public long getElapsedTime() {
    // In milliseconds: connected at elapsedRealtime 5000 and asked at 8000 gives 3000; any other
    // status gives 0.
    return "connected".equals(status) ? SystemClock.elapsedRealtime() - connectedSince : 0;
  }

  public String isConnected() {
    return status;
  }
}
