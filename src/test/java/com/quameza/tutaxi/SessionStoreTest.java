/*
 * Robolectric tests for SessionStore persistence and for HttpUrlPolicy.isTrackingUrl. One test
 * writes a StoredSession through one store, reads it back through another, then writes null and
 * expects null back. The others trace which URLs count as tracking URLs under the two boolean
 * flags.
 */
package com.quameza.tutaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
   @Test
   public void writtenSessionIsReadBackByANewStoreAndNullClearsIt() throws Exception {
      Context context = RuntimeEnvironment.getApplication();
      StoredSession session = new StoredSession("abc123", "https://rastreo.quameza.com/u", true, "hash", "ticket");
      new SessionStore(context).write(session);
      // Reading through a new store shows the session is kept in the context's storage, not in the
      // store instance.
      assertEquals(session, new SessionStore(context).read());

      new SessionStore(context).write(null);
      assertNull(new SessionStore(context).read());
   }

   @Test
   public void trackingUrlNeedsHttpsOnATrackingHostWithoutUserInfo() {
      HttpUrlPolicy policy = HttpUrlPolicy.INSTANCE;
      // Traced cases: https on the tracking host passes even with a port; plain http fails unless
      // the first flag is true; another host, user info before the host, or a space in the path
      // each fail.
      assertTrue(policy.isTrackingUrl(false, false, "https://rastreo.quameza.com:8443/ubicacion"));
      assertFalse(policy.isTrackingUrl(false, false, "http://rastreo.quameza.com/ubicacion"));
      assertTrue(policy.isTrackingUrl(true, false, "http://rastreo.quameza.com/ubicacion"));
      assertFalse(policy.isTrackingUrl(false, false, "https://otro.example.com/ubicacion"));
      assertFalse(policy.isTrackingUrl(false, false, "https://driver@rastreo.quameza.com/ubicacion"));
      assertFalse(policy.isTrackingUrl(false, false, "https://rastreo.quameza.com/ubi cacion"));
   }

   @Test
   public void testHostsNeedOutsideCubaTest() {
      // The pruebas host fails with both flags false and passes only once the second flag is true.
      assertFalse(HttpUrlPolicy.INSTANCE.isTrackingUrl(false, false, "https://pruebas.quameza.com/ubicacion"));
      assertTrue(HttpUrlPolicy.INSTANCE.isTrackingUrl(false, true, "https://pruebas.quameza.com/ubicacion"));
   }
}
