package com.quameza.tutaxi.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.quameza.tutaxi.DriverLocationService;
import com.quameza.tutaxi.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app as its host would: Robolectric launches MainActivity, and this class plays the
 * Dart side. It reads the calls file named by -Dcalls, one line each:
 *   <channel> <method> [JSON arguments]   delivered through the engine's messenger, reply printed
 *   grant                                 the user grants location and notification permissions
 *   gps <latitude> <longitude>            the GPS provider reports a fix
 * "${server}" in the arguments stands for the URL of the tracking server that runs on this machine;
 * it prints each fix it receives. A service that the app starts or stops is run as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
   private final Application application = RuntimeEnvironment.getApplication();
   private ServiceController<DriverLocationService> service;
   private long fixTime = System.currentTimeMillis();

   @Test
   public void start() throws Exception {
      MockWebServer server = LocalTrackingServer.start();
      // A package installed by no store, as Android records it.
      shadowOf(application.getPackageManager()).setInstallSourceInfo(application.getPackageName(), null, null);
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();

      for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
         line = line.trim();
         if (line.isEmpty() || line.startsWith("#")) {
            continue;
         }
         System.out.println("> " + line);
         String[] words = line.split("\\s+", 3);
         if (words[0].equals("grant")) {
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
               Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
         } else if (words[0].equals("gps")) {
            fixTime += 10_000L;
            sendFix(application, Double.parseDouble(words[1]), Double.parseDouble(words[2]), fixTime);
            RecordedRequest fix = server.takeRequest(3, TimeUnit.SECONDS);
            System.out.println(fix == null ? "  servidor: no recibió nada"
               : "  servidor recibió: " + fix.getHeader("Authorization") + " " + fix.getBody().readUtf8());
         } else {
            String arguments = words.length > 2
               ? words[2].replace("${server}", LocalTrackingServer.trackingUrl(server)) : "{}";
            messenger.send(words[0], new MethodCall(words[1], toMap(new JSONObject(arguments))), printer());
         }
         shadowOf(Looper.getMainLooper()).idle();
         runServices();
      }
      server.shutdown();
   }

   private static Map<String, Object> toMap(JSONObject json) throws Exception {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
         String key = keys.next();
         map.put(key, json.isNull(key) ? null : json.get(key));
      }
      return map;
   }

   private static MethodChannel.Result printer() {
      return new MethodChannel.Result() {
         @Override
         public void success(Object result) {
            System.out.println("  ok: " + result);
         }

         @Override
         public void error(String code, String message, Object details) {
            System.out.println("  error " + code + ": " + message + (details == null ? "" : " (" + details + ")"));
         }

         @Override
         public void notImplemented() {
            System.out.println("  no implementado");
         }
      };
   }

   /** The GPS provider reports a fix taken at time, as the device would, and the main thread runs. */
   public static void sendFix(Context context, double latitude, double longitude, long time) {
      Location location = new Location(LocationManager.GPS_PROVIDER);
      location.setLatitude(latitude);
      location.setLongitude(longitude);
      location.setAccuracy(5f);
      location.setTime(time);
      location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(time));
      shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Starts, restarts and stops DriverLocationService as the app asked Android to. */
   private void runServices() {
      for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
         if (service == null) {
            service = Robolectric.buildService(DriverLocationService.class, started).create();
         }
         service.withIntent(started).startCommand(0, 1);
         System.out.println("  Android inició DriverLocationService");
      }
      boolean stopped = shadowOf(application).getNextStoppedService() != null;
      if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
         service.destroy();
         service = null;
         System.out.println("  Android detuvo DriverLocationService");
      }
   }
}
