// Stand-in for the registrant that Flutter's tool generates from the Dart app's plugins. The Dart
// app is not part of this code, so it registers no plugin.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
  /**
   * Flutter's generated registrant registers each plugin.
   */
  public static void registerWith(FlutterEngine flutterEngine) {
  }
}
