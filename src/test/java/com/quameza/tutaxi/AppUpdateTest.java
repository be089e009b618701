/*
 * Robolectric tests of the app_update channel and of DistributionPolicy. Each test launches
 * MainActivity, installs a fresh FakeAppUpdateManager through ShadowAppUpdateManagerFactory, and
 * records the package as installed by no store. Calls go through Dart.call as the Dart side would
 * make them. installFrom then changes the recorded installer between calls, so later calls resolve
 * a different channel.
 */
package com.quameza.tutaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public class AppUpdateTest {
   /**
    * The assertions require resolveChannel to treat this value as the direct signer when the
    * installer is not the Play Store. Its lowercase copy must not match, because Set.contains
    * compares strings exactly.
    */
   private static final String DIRECT_SIGNER =
      "F07E42CFFD735E4C7FB6147D74359160F3C46A78E168E78314848FA6D48F7FAD";
   private MainActivity activity;

   @Before
   public void launch() {
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      // The shadow's static field is replaced before each test, so no update state carried by an
      // earlier fake reaches this one.
      ShadowAppUpdateManagerFactory.fake = new FakeAppUpdateManager(activity);
      // As Android records a package installed by no store.
      installFrom(null);
   }

   /**
    * Passes the same name as both the initiating and the installing package; null records a
    * package that no store installed.
    */
   private void installFrom(String installer) {
      shadowOf(activity.getPackageManager())
         .setInstallSourceInfo(activity.getPackageName(), installer, installer);
   }

   @Test
   public void getDistributionAnswersTheChannelAndVersionCode() {
      Map<?, ?> unknown = (Map<?, ?>) Dart.call(activity, "app_update", "getDistribution").value;
      assertEquals("unknown", unknown.get("channel"));
      // assertEquals compares with equals, so the reply must carry the version code as a Long; an
      // Integer 1 would fail.
      assertEquals(1L, unknown.get("versionCode"));

      installFrom("com.android.vending");
      Map<?, ?> play = (Map<?, ?>) Dart.call(activity, "app_update", "getDistribution").value;
      assertEquals("play", play.get("channel"));
   }

   @Test
   public void playUpdateIsCheckedStartedAndCompleted() {
      installFrom("com.android.vending");
      FakeAppUpdateManager fake = ShadowAppUpdateManagerFactory.fake;
      fake.setUpdateAvailable(5);

      Map<?, ?> available = (Map<?, ?>) Dart.call(activity, "app_update", "checkPlayUpdate").value;
      assertEquals("available", available.get("status"));
      // This reply carries an Integer, unlike the Long that getDistribution returns.
      assertEquals(5, available.get("versionCode"));
      // The fake offers version 5, so asking to start version 6 is refused before any update flow
      // begins.
      assertEquals("UPDATE_UNAVAILABLE",
         Dart.call(activity, "app_update", "startPlayUpdate", "versionCode", 6).errorCode);
      // Without a versionCode argument the call answers VERSION rather than starting anything.
      assertEquals("VERSION", Dart.call(activity, "app_update", "startPlayUpdate").errorCode);
      Dart started = Dart.call(activity, "app_update", "startPlayUpdate", "versionCode", 5);
      assertTrue(started.answered);
      assertNull(started.errorCode);

      // These steps walk the fake through acceptance, download start and download end, in that
      // order. Only after them does checkPlayUpdate report downloaded and completePlayUpdate
      // succeed.
      fake.userAcceptsUpdate();
      fake.downloadStarts();
      fake.downloadCompletes();
      Map<?, ?> downloaded = (Map<?, ?>) Dart.call(activity, "app_update", "checkPlayUpdate").value;
      assertEquals("downloaded", downloaded.get("status"));
      Dart completed = Dart.call(activity, "app_update", "completePlayUpdate");
      assertTrue(completed.answered);
      assertNull(completed.errorCode);
   }

   @Test
   public void updatesForAnotherChannelAnswerChannel() {
      // With the no-store install set in launch, the channel is neither play nor web, so Play and
      // web calls alike answer CHANNEL.
      assertEquals("CHANNEL", Dart.call(activity, "app_update", "checkPlayUpdate").errorCode);
      assertEquals("CHANNEL", Dart.call(activity, "app_update", "canInstallWebUpdate").errorCode);
      assertEquals("CHANNEL", Dart.call(activity, "app_update", "downloadWebUpdate",
         "url", "https://descargas.quameza.com/tutaxi.apk", "versionCode", 2).errorCode);
      installFrom("com.android.vending");
      // Once the Play Store is the installer, the web-only installer call is refused as well.
      assertEquals("CHANNEL", Dart.call(activity, "app_update", "openWebUpdateInstaller",
         "versionCode", 2).errorCode);
   }

   @Test
   public void resolveChannelPrefersThePlayInstallerThenTheDirectSigner() {
      Set<String> signed = Collections.singleton(DIRECT_SIGNER);
      assertEquals(DistributionChannel.PLAY, DistributionPolicy.INSTANCE.resolveChannel("com.android.vending", signed));
      assertEquals(DistributionChannel.WEB, DistributionPolicy.INSTANCE.resolveChannel(null, signed));
      // An unknown store with a non-matching hash falls through both checks to UNKNOWN.
      assertEquals(DistributionChannel.UNKNOWN, DistributionPolicy.INSTANCE.resolveChannel(
         "com.example.store", Collections.singleton(DIRECT_SIGNER.toLowerCase())));
   }

   @Test
   public void isAllowedWebUrlNeedsHttpsOnAListedHostWithoutUserInfo() {
      assertTrue(DistributionPolicy.INSTANCE.isAllowedWebUrl("https://descargas.quameza.com/tutaxi.apk"));
      // isAllowedWebUrl passes allowCleartext false, so plain http is refused even on the listed
      // host.
      assertFalse(DistributionPolicy.INSTANCE.isAllowedWebUrl("http://descargas.quameza.com/tutaxi.apk"));
      assertFalse(DistributionPolicy.INSTANCE.isAllowedWebUrl("https://descargas.example.com/tutaxi.apk"));
      assertFalse(DistributionPolicy.INSTANCE.isAllowedWebUrl("https://user@descargas.quameza.com/tutaxi.apk"));
   }
}
