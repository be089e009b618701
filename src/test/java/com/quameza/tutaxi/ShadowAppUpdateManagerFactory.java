/*
 * Robolectric shadow that makes AppUpdateManagerFactory.create hand back the static fake, whatever
 * Context it is given.
 */
package com.quameza.tutaxi;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Puts the library's FakeAppUpdateManager where the Play Store's manager would be. */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
   /**
    * Tests must assign this before the code under test calls create; while it is null, create
    * returns null.
    */
   static FakeAppUpdateManager fake;

   @Implementation
   public static AppUpdateManager create(Context context) {
      return fake;
   }
}
