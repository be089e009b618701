// Stand-in for the Flutter engine, which is not part of this repository: only what MainActivity uses.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
   private final BinaryMessenger binaryMessenger = new BinaryMessenger();

   public BinaryMessenger getBinaryMessenger() {
      return binaryMessenger;
   }
}
