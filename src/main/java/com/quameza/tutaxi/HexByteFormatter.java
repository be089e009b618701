/*
 * Kotlin one-argument function that hashToken passes to joinToString to render each digest byte as
 * two lowercase hex digits.
 */
package com.quameza.tutaxi;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;

public final class HexByteFormatter extends Lambda implements Function1 {
   public static final HexByteFormatter INSTANCE = new HexByteFormatter();

   public HexByteFormatter() {
      super(1);
   }

   public final CharSequence toHex(byte b) {
      // Masking with 255 maps the signed byte into 0 to 255, so -1 prints as ff.
      return String.format("%02x", b & 255);
   }

   @Override
   public Object invoke(Object value) {
      return this.toHex(((Number)value).byteValue());
   }
}
