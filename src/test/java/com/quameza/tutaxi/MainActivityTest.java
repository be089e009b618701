/*
 * Robolectric tests that start MainActivity and send method calls through its channels by name,
 * then check the reply fields and the activity's state. They cover exit's closeApp, the null
 * answer to certificado, not-implemented answers for unknown methods, and getClipboardImage
 * copying a PNG clip into the cache folder or answering null for text. Each test gets a freshly
 * set-up activity from launch.
 */
package com.quameza.tutaxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   private MainActivity activity;

   @Before
   public void launch() throws Exception {
      // FileProvider keeps its roots in a static, while each test has a new data folder.
      Field cache = FileProvider.class.getDeclaredField("sCache");
      // The field is private, so access checks must be lifted before reading it; get(null) works
      // because the field is static.
      cache.setAccessible(true);
      ((Map<?, ?>) cache.get(null)).clear();
      // setup() moves the activity through create, start and resume, so onCreate has run before
      // any test sends a call.
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
   }

   @Test
   public void closeAppRepliesAndFinishesTheTask() {
      Dart reply = Dart.call(activity, "exit", "closeApp");
      assertTrue(reply.answered);
      // A null error code with answered set means closeApp succeeded rather than failing.
      assertNull(reply.errorCode);
      assertTrue(activity.isFinishing());
   }

   @Test
   public void certificadoAnswersNullAndOtherMethodsAreNotImplemented() {
      Dart certificado = Dart.call(activity, "prueba_confianza", "certificado");
      assertTrue(certificado.answered);
      // certificado answers success with a null value, unlike the unknown methods below, which
      // answer not implemented.
      assertNull(certificado.value);
      assertTrue(Dart.call(activity, "prueba_confianza", "otro").notImplemented);
      assertTrue(Dart.call(activity, "exit", "reopen").notImplemented);
      assertTrue(Dart.call(activity, "clipboard_image", "setClipboardImage").notImplemented);
   }

   @Test
   public void getClipboardImageCopiesAPngClipIntoTheCache() throws Exception {
      // The image is put under cache/updates because getUriForFile throws for a file outside the
      // provider's roots, and the test expects that folder to be one of them.
      File updates = new File(activity.getCacheDir(), "updates");
      updates.mkdirs();
      File image = new File(updates, "copiada.png");
      // Eight PNG signature bytes and then three payload bytes, so the copy can be compared byte
      // for byte.
      byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};
      Files.write(image.toPath(), png);
      ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setPrimaryClip(ClipData.newUri(activity.getContentResolver(), "imagen",
         FileProvider.getUriForFile(activity, "com.quameza.tutaxi.updates", image)));

      Dart reply = Dart.call(activity, "clipboard_image", "getClipboardImage");

      // The reply value is the copy's path as a string; the cast fails if the reply holds anything
      // else.
      File copy = new File((String) reply.value);
      // The copy lands directly in the cache folder, not in updates, so it is a new file rather
      // than the source.
      assertEquals(activity.getCacheDir(), copy.getParentFile());
      assertTrue(copy.getName().endsWith(".png"));
      assertArrayEquals(png, Files.readAllBytes(copy.toPath()));
   }

   @Test
   public void getClipboardImageAnswersNullForText() {
      ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setPrimaryClip(ClipData.newPlainText("texto", "hola"));
      Dart reply = Dart.call(activity, "clipboard_image", "getClipboardImage");
      assertTrue(reply.answered);
      assertNull(reply.errorCode);
      // With a text clip the reply is a success with a null value, not an error.
      assertNull(reply.value);
   }
}
