package com.quameza.tutaxi;

import java.util.Arrays;

import unnamed.f50;
import unnamed.xu;
import unnamed.z10;

public final class HexByteFormatter extends f50 implements xu {
   public static final HexByteFormatter INSTANCE = new HexByteFormatter();

   public HexByteFormatter() {
      super(1);
   }

   public final CharSequence toHex(byte b) {
      // Masking with 255 maps the byte to 0..255, so -1 prints as "ff"; always two digits.
      String hex = String.format("%02x", Arrays.copyOf(new Object[]{b & 255}, 1));
      z10.d(hex, "format(...)");
      return hex;
   }

   @Override
   public Object invoke(Object value) {
      return this.toHex(((Number)value).byteValue());
   }
}
