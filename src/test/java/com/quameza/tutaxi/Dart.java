/*
 * Delivers one method call through the engine's binary messenger and records whichever of the
 * three reply kinds arrives.
 */
package com.quameza.tutaxi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side in tests: delivers a call on a channel and records the reply. */
final class Dart {
   Object value;
   String errorCode;
   /**
    * Stays false when no reply has come by the time call returns, which tells a missing answer
    * apart from a null success value.
    */
   boolean answered;
   boolean notImplemented;

   private Dart() {
   }

   /** keysAndValues alternate argument names and values; main-thread work is run before returning. */
   static Dart call(MainActivity activity, String channel, String method, Object... keysAndValues) {
      Map<String, Object> arguments = new HashMap<>();
      // keysAndValues must have an even length with String names. An odd count throws
      // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
      for (int i = 0; i < keysAndValues.length; i += 2) {
         arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
      Dart reply = new Dart();
      activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(
         "com.quameza.tutaxi/" + channel, new MethodCall(method, arguments), reply.result());
      // Runs everything queued on the main looper, so main-thread replies are recorded before
      // returning. A reply sent later from another thread is not awaited.
      shadowOf(Looper.getMainLooper()).idle();
      return reply;
   }

   private MethodChannel.Result result() {
      return new MethodChannel.Result() {
         @Override
         public void success(Object result) {
            answered = true;
            value = result;
         }

         @Override
         public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
         }

         @Override
         public void notImplemented() {
            answered = true;
            notImplemented = true;
         }
      };
   }
}
