/*
 * Robolectric tests of the driver_location channel and DriverLocationService against the local
 * HTTPS tracking server. Dart calls drive the session, and runStartedService runs whatever start
 * the app recorded. StartApp.sendFix feeds GPS fixes, and the server's recorded requests show what
 * the service sent. The restore tests write what a previous process would leave behind in the two
 * preference files and the SessionStore, then hand the service a redelivered intent.
 */
package com.quameza.tutaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quameza.tutaxi.example.LocalTrackingServer;
import com.quameza.tutaxi.example.StartApp;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DriverLocationTest {
   private Application application;
   private MainActivity activity;
   private MockWebServer server;
   /**
    * Each fix adds ten seconds, so every fix in a test is later than the previous one; the first
    * is sent at 1,010,000 ms.
    */
   private long fixTime = 1_000_000L;

   @Before
   public void launch() throws Exception {
      // The server starts before the activity because LocalTrackingServer sets the JVM trust
      // store, which must happen before any OkHttpClient is built.
      server = LocalTrackingServer.start();
      application = RuntimeEnvironment.getApplication();
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
   }

   @After
   public void stopServer() throws Exception {
      // Shutting the server down each time frees its port and drops any responses a test queued
      // but did not use.
      server.shutdown();
   }

   private void grantPermissions() {
      shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
         Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
   }

   private Dart driverLocation(String method, Object... keysAndValues) {
      return Dart.call(activity, "driver_location", method, keysAndValues);
   }

   private Dart start(String id, String token, String url) {
      return driverLocation("start", "id", id, "token", token, "url", url);
   }

   /** Runs the service that the app asked Android to start, as Android would. */
   private ServiceController<DriverLocationService> runStartedService() {
      // Robolectric only records a started service, so the test builds it and calls startCommand
      // itself with flags 0 and start id 1.
      Intent started = shadowOf(application).getNextStartedService();
      assertNotNull(started);
      return Robolectric.buildService(DriverLocationService.class, started).create().startCommand(0, 1);
   }

   private ServiceController<DriverLocationService> startTracking(String token) {
      grantPermissions();
      // Consent is given first because start without it answers CONSENT.
      assertNull(driverLocation("consent", "id", "abc123").errorCode);
      Dart started = start("abc123", token, LocalTrackingServer.trackingUrl(server));
      assertTrue(started.answered);
      assertNull(started.errorCode);
      return runStartedService();
   }

   private void sendFix(double latitude, double longitude) {
      fixTime += 10_000L;
      StartApp.sendFix(application, latitude, longitude, fixTime);
   }

   private RecordedRequest nextFix() throws InterruptedException {
      // The service posts fixes asynchronously through OkHttp, so this waits up to five seconds
      // and returns null if nothing arrived.
      return server.takeRequest(5, TimeUnit.SECONDS);
   }

   private Map<?, ?> status() {
      return (Map<?, ?>) driverLocation("status").value;
   }

   @Test
   public void consentIsStoredForAValidIdOnly() {
      assertNull(driverLocation("consent", "id", "abc123").errorCode);
      assertEquals(true, driverLocation("hasConsent", "id", "abc123").value);
      assertEquals(false, driverLocation("hasConsent", "id", "xyz789").value);
      // An id with a hyphen is refused with SESSION and stores no consent.
      assertEquals("SESSION", driverLocation("consent", "id", "abc-123").errorCode);
   }

   @Test
   public void checkNeedsTheLocationPermissions() {
      assertEquals("PERMISSION", driverLocation("check").errorCode);
      grantPermissions();
      Dart check = driverLocation("check");
      assertTrue(check.answered);
      assertNull(check.errorCode);
   }

   @Test
   public void startRefusesBadInputAndMissingConsent() {
      grantPermissions();
      String url = LocalTrackingServer.trackingUrl(server);
      // The bad id and the non-tracking host are both refused with SESSION before consent is
      // looked at. Only the third call, which is otherwise valid, reaches the CONSENT check.
      assertEquals("SESSION", start("abc-123", "tok", url).errorCode);
      assertEquals("SESSION", start("abc123", "tok", "https://otro.example.com/ubicacion").errorCode);
      assertEquals("CONSENT", start("abc123", "tok", url).errorCode);
   }

   @Test
   public void startRunsTheServiceAndSendsEachFixWithTheBearerToken() throws Exception {
      startTracking("tok1");
      assertEquals("running", status().get("state"));

      sendFix(23.1136, -82.3666);
      RecordedRequest fix = nextFix();
      assertEquals("POST", fix.getMethod());
      assertEquals("Bearer tok1", fix.getHeader("Authorization"));
      JSONObject body = new JSONObject(fix.getBody().readUtf8());
      assertEquals(23.1136, body.getDouble("latitude"), 1e-9);
      assertEquals(-82.3666, body.getDouble("longitude"), 1e-9);
      // The service sends location.time unchanged, so the body carries exactly the fix time this
      // test set.
      assertEquals(fixTime, body.getLong("time"));
   }

   @Test
   public void tokenIsUpdatedForTheSameIdAndAnotherIdStopsTheSession() throws Exception {
      startTracking("tok1");
      driverLocation("token", "id", "abc123", "token", "tok2");
      sendFix(23.1, -82.3);
      // onLocationChanged reads the live configuration for each fix, so the new token is used on
      // the very next fix.
      assertEquals("Bearer tok2", nextFix().getHeader("Authorization"));

      driverLocation("token", "id", "otro99", "token", "tok3");
      assertEquals("stopped", status().get("state"));
      assertEquals("session_changed", status().get("reason"));
      // The session's end shows up as a stop request that Robolectric recorded for the service.
      assertEquals(DriverLocationService.class.getName(),
         shadowOf(application).getNextStoppedService().getComponent().getClassName());
   }

   @Test
   public void noFixIsSentDuringAnAuthChange() throws Exception {
      ServiceController<DriverLocationService> service = startTracking("tok1");
      assertNull(driverLocation("beginAuthChange").errorCode);
      sendFix(23.1, -82.3);
      // The fix is refused by tryAttach during the change and dropped, not queued, so no request
      // arrives within half a second.
      assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));

      assertNull(driverLocation("endAuthChange", "id", "abc123", "token", "tok2").errorCode);
      sendFix(23.2, -82.4);
      assertEquals("Bearer tok2", nextFix().getHeader("Authorization"));

      // Another driver logged in during the change: the session and then the service end.
      driverLocation("beginAuthChange");
      driverLocation("endAuthChange", "id", "otro99", "token", "tok3");
      assertEquals("session_changed", status().get("reason"));
      sendFix(23.3, -82.5);
      // With no configuration left for a session that is still current, onLocationChanged calls
      // stopSelf on this fix.
      assertTrue(shadowOf(service.get()).isStoppedBySelf());
   }

   @Test
   public void disableGivesATicketThatResumesTracking() throws Exception {
      startTracking("tok1");
      // Clears the first start so runStartedService later picks up the start that the resume
      // requests.
      shadowOf(application).clearStartedServices();
      Object ticket = driverLocation("beginDisable", "id", "abc123", "token", "tok1").value;
      assertNotNull(ticket);
      assertEquals("stopped", status().get("state"));
      assertEquals(false, driverLocation("hasConsent", "id", "abc123").value);

      String url = LocalTrackingServer.trackingUrl(server);
      assertEquals("START", driverLocation("resumeDisable", "ticket", "otro",
         "id", "abc123", "token", "tok1", "url", url).errorCode);
      // A valid ticket does not admit a URL whose host is outside the tracking hosts.
      assertEquals("START", driverLocation("resumeDisable", "ticket", ticket,
         "id", "abc123", "token", "tok1", "url", "https://otro.example.com/ubicacion").errorCode);
      Dart resumed = driverLocation("resumeDisable", "ticket", ticket, "id", "abc123", "token", "tok1", "url", url);
      assertTrue(resumed.answered);
      assertNull(resumed.errorCode);
      // A successful resume stores the consent again.
      assertEquals(true, driverLocation("hasConsent", "id", "abc123").value);
      runStartedService();
      assertEquals("running", status().get("state"));
      sendFix(23.1, -82.3);
      assertEquals("Bearer tok1", nextFix().getHeader("Authorization"));
   }

   @Test
   public void stopEndsTheSessionAndForgetsConsent() {
      startTracking("tok1");
      assertNull(driverLocation("stop").errorCode);
      assertEquals("stopped", status().get("state"));
      assertEquals(false, driverLocation("hasConsent", "id", "abc123").value);
   }

   @Test
   public void unauthorizedAnswerStopsTheSessionAndTheService() throws Exception {
      ServiceController<DriverLocationService> service = startTracking("tok1");
      // Only the next request receives 401; later ones fall back to the dispatcher's default 200.
      server.enqueue(new MockResponse().setResponseCode(401));
      sendFix(23.1, -82.3);
      nextFix();
      long deadline = System.currentTimeMillis() + 5_000L;
      // The 401 is handled on an OkHttp thread and stopSelf is posted to the main handler. The
      // loop therefore keeps running the main looper until the service stops or five seconds pass.
      while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
         Thread.sleep(20L);
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertEquals("unauthorized", status().get("reason"));
      assertTrue(shadowOf(service.get()).isStoppedBySelf());
   }

   /** What a previous process leaves behind: the stored session, the consent and the Dart login. */
   private Intent leftByAPreviousProcess(String role) throws Exception {
      String url = LocalTrackingServer.trackingUrl(server);
      // The token is hashed by the same AuthSession code the service uses, so the stored hash
      // matches tok1.
      String tokenHash = new AuthSession(new SessionStore(application)).hashToken("tok1");
      new SessionStore(application).write(new StoredSession("abc123", url, false, tokenHash, "session-1"));
      application.getSharedPreferences("driver_tracking", Context.MODE_PRIVATE).edit()
         .putString("consent_id", "abc123").commit();
      application.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
         .putString("flutter.driver_id", "abc123").putString("flutter.driver_role", role)
         .putString("flutter.driver_token", "tok1").commit();
      grantPermissions();
      // The intent names a session number, an instance id from another process and the stored
      // session token. These are the extras buildStartIntent would have set.
      return new Intent(application, DriverLocationService.class).putExtra("session_number", 7L)
         .putExtra("instance_id", "previous-process").putExtra("session_token", "session-1");
   }

   @Test
   public void redeliveredIntentRestoresTheStoredSession() throws Exception {
      Intent redelivered = leftByAPreviousProcess("conductor");
      // Flags 1 is START_FLAG_REDELIVERY, as Android passes when it redelivers an intent after the
      // process was lost.
      Robolectric.buildService(DriverLocationService.class, redelivered).create().startCommand(1, 1);
      assertEquals("running", status().get("state"));
      sendFix(23.1, -82.3);
      assertEquals("Bearer tok1", nextFix().getHeader("Authorization"));
   }

   @Test
   public void loginOfAnotherRoleIsNotRestored() throws Exception {
      Intent redelivered = leftByAPreviousProcess("pasajero");
      ServiceController<DriverLocationService> service =
         Robolectric.buildService(DriverLocationService.class, redelivered).create().startCommand(1, 1);
      // The stored session is not resumed for this role, so onStartCommand gets no number and the
      // service stops itself.
      assertEquals("stopped", status().get("state"));
      assertTrue(shadowOf(service.get()).isStoppedBySelf());
   }

   @Test
   public void revokedLocationPermissionEndsTheRestoredSession() throws Exception {
      Intent redelivered = leftByAPreviousProcess("conductor");
      // Denied after leftByAPreviousProcess granted it, as if the permission was revoked while the
      // service was down.
      shadowOf(application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      ServiceController<DriverLocationService> service =
         Robolectric.buildService(DriverLocationService.class, redelivered).create().startCommand(1, 1);
      // The session was resumed but the start failed for lack of permission, so markStartFailed
      // ends it before the service stops itself.
      assertEquals("stopped", status().get("state"));
      assertTrue(shadowOf(service.get()).isStoppedBySelf());
   }
}
