// Stand-in for Flutter's BinaryMessenger: no codec and no engine. It keeps each channel's handler
// under the channel's name, where the Dart side (tests, example) looks it up to call it directly.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * An interface in Flutter, without getMessageHandler.
 */
public class BinaryMessenger {
  private final Map<String, Object> handlers = new HashMap<>();

  public void setMessageHandler(String channel, Object handler) {
    handlers.put(channel, handler);
  }

  public Object getMessageHandler(String channel) {
    return handlers.get(channel);
  }
}
