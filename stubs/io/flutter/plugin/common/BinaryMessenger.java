// Stand-in for the Flutter engine, which is not part of this repository: only what MainActivity uses.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Routes method calls by channel name to the handler that MethodChannel registered. */
public class BinaryMessenger {
   private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

   void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
      if (handler == null) {
         handlers.remove(channel);
      } else {
         handlers.put(channel, handler);
      }
   }

   /** Delivers a call as Dart would; a channel with no handler answers not implemented. */
   public void send(String channel, MethodCall call, MethodChannel.Result reply) {
      MethodChannel.MethodCallHandler handler = handlers.get(channel);
      if (handler == null) {
         reply.notImplemented();
      } else {
         handler.onMethodCall(call, reply);
      }
   }
}
