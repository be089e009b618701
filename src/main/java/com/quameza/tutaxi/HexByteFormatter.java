package com.quameza.tutaxi;

import java.util.Arrays;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class HexByteFormatter extends Lambda implements Function1 {
   public static final HexByteFormatter INSTANCE = new HexByteFormatter();

   public HexByteFormatter() {
      super(1);
   }

   public final CharSequence toHex(byte b) {
      // Masking with 255 maps the byte to 0..255, so -1 prints as "ff"; always two digits.
      String hex = String.format("%02x", Arrays.copyOf(new Object[]{b & 255}, 1));
      Intrinsics.checkNotNullExpressionValue(hex, "format(...)");
      return hex;
   }

   @Override
   public Object invoke(Object value) {
      return this.toHex(((Number)value).byteValue());
   }
}
