// Stand-in for the Flutter embedding's FlutterActivity: no registry here serves the Flutter engine.
// As in Flutter, onCreate makes a FlutterEngine and hands it to configureFlutterEngine; there is no
// engine or Dart code behind it, and the Dart side (tests, example) reaches the channels through it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine();
    configureFlutterEngine(flutterEngine);
  }

  /**
   * Empty here; Flutter's default registers the generated plugins with the engine.
   */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  public Context getContext() {
    return this;
  }
}
