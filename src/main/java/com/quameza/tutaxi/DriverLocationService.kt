/*
 * Foreground service that sends the driver's location to the tracking server of the live session.
 * The session itself lives in one AuthSession per process; the companion is how MainActivity
 * drives it. When Android restarts the service it redelivers the start intent, and the session is
 * restored from SessionStore once the stored URL, the consent and the Dart side's login agree.
 */
package com.quameza.tutaxi

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import java.io.IOException
import java.util.WeakHashMap

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

class DriverLocationService : Service(), LocationListener {
  /**
   * The session number this service runs for; null until onStartCommand resumed one.
   */
  private var sessionNumber: Long? = null
  private val httpClient: OkHttpClient by lazy { OkHttpClient() }
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val session = authSession(this)
    val number = session.resumeSession(
      if (intent?.hasExtra(EXTRA_NUMBER) == true) intent.getLongExtra(EXTRA_NUMBER, 0L) else null,
      intent?.getStringExtra(EXTRA_INSTANCE_ID),
      intent?.getStringExtra(EXTRA_SESSION_TOKEN),
      { _: Boolean -> readDartLogin() },
      { id: String, _: Boolean ->
        getSharedPreferences(
          "driver_tracking", Context.MODE_PRIVATE
        ).getString("consent_id", null) == id
      },
      { persistent: Boolean, url: String -> HttpUrlPolicy.isTrackingUrl(false, persistent, url) }
    )
    val permitted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
    // Without the location permission, revoked while the service was down, Android refuses the
    // foreground start and the updates: the session ends as a failed start.
    if (number != null && !permitted) markStartFailed(this, number)
    if (number == null || !permitted) {
      stopSelf(startId)
      return START_NOT_STICKY
    }

    startForeground(NOTIFICATION_ID, buildNotification())
    session.markRunning(number)
    val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
    // A new start replaces the listener, so only one set of updates runs per service.
    locationManager.removeUpdates(this)
    sessionNumber = number
    locationManager.requestLocationUpdates(
      LocationManager.GPS_PROVIDER, 5_000L, 0f, this, Looper.getMainLooper()
    )
    return START_REDELIVER_INTENT
  }

  /**
   * Each fix is sent with the configuration that is live now, so a token changed in between is
   * used at once. A fix that the session refuses to attach, for example during an authentication
   * change, is dropped.
   */
  override fun onLocationChanged(location: Location) {
    val number = sessionNumber ?: return
    val session = authSession(this)
    val config = session.findConfiguration(number)
    if (config == null) {
      // The session ended and none was started after it, so nothing is left to send for.
      if (session.isCurrentSession(number)) stopSelf()
      return
    }
    val body = JSONObject()
      .put("latitude", location.latitude)
      .put("longitude", location.longitude)
      .put("accuracy", location.accuracy.toDouble())
      .put("time", location.time)
      .toString()
    val call = httpClient.newCall(
      Request.Builder()
        .url(config.url)
        .header("Authorization", "Bearer ${config.token}")
        .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body))
        .build()
    )
    val cancel = { call.cancel() }
    if (!session.tryAttach(config, cancel)) {
      return
    }
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        session.unregisterCancel(cancel)
      }

      override fun onResponse(call: Call, response: Response) {
        response.use {
          session.unregisterCancel(cancel)
          // The server no longer accepts this token: the session, and with it the service, ends
          // only if that token is still the live one.
          if ((response.code() == 401 || response.code() == 403) &&
            session.stopSession(number, "unauthorized", config.token)
          ) {
            mainHandler.post { stopSelf() }
          }
        }
      }
    })
  }

  override fun onDestroy() {
    (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
    sessionNumber?.let { authSession(this).onServiceDestroyed(it) }
    super.onDestroy()
  }

  /**
   * The login the Dart side keeps through shared_preferences, which stores under "flutter."-prefixed
   * keys; null when any part is missing.
   */
  private fun readDartLogin(): AuthInfo? {
    val preferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    return AuthInfo(
      preferences.getString("flutter.driver_id", null) ?: return null,
      preferences.getString("flutter.driver_role", null) ?: return null,
      preferences.getString("flutter.driver_token", null) ?: return null,
    )
  }

  private fun buildNotification(): Notification {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.createNotificationChannel(
        NotificationChannel(
          CHANNEL_ID, "Seguimiento de ubicación", NotificationManager.IMPORTANCE_LOW
        )
      )
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    return builder
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle("TuTaxi")
      .setContentText("Compartiendo su ubicación con la central.")
      .setOngoing(true)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "tutaxi_driver_location"
    private const val NOTIFICATION_ID = 7301
    private const val EXTRA_NUMBER = "session_number"
    private const val EXTRA_INSTANCE_ID = "instance_id"
    private const val EXTRA_SESSION_TOKEN = "session_token"

    /**
     * One AuthSession per process, that is per Application.
     */
    private val sessions = WeakHashMap<Context, AuthSession>()

    @Synchronized
    private fun authSession(context: Context): AuthSession {
      val application = context.applicationContext
      return sessions.getOrPut(application) { AuthSession(SessionStore(application)) }
    }

    fun startTracking(
      context: Context,
      id: String,
      token: String,
      url: String,
      outsideCubaTest: Boolean
    ): Long = authSession(context).replaceSession(id, token, url, outsideCubaTest)

    fun startSession(
      context: Context,
      ticket: String,
      id: String,
      token: String,
      url: String,
      outsideCubaTest: Boolean,
      saveConsent: () -> Unit
    ): Long = authSession(context).resumeFromTicket(
      ticket, id, token, url, outsideCubaTest, saveConsent
    )

    fun checkConsent(context: Context, id: String, token: String): Boolean =
      authSession(context).validateSession(id, token)

    fun revokeConsent(
      context: Context,
      id: String,
      token: String,
      clearConsent: () -> Boolean
    ): String? = authSession(context).disableWithTicket(id, token, clearConsent)

    fun shutdown(context: Context) = authSession(context).pauseSession()

    fun unregister(context: Context, id: String, token: String) =
      authSession(context).releaseHold(id, token)

    fun stopWithReason(context: Context) = authSession(context).endSession("stopped")

    fun markStartFailed(context: Context, number: Long) {
      authSession(context).stopSession(number, "start_failed", null)
    }

    fun getStatus(context: Context): Map<String, String?> {
      val status = authSession(context).status
      return mapOf("state" to status.state, "reason" to status.reason)
    }

    fun buildStartIntent(context: Context, number: Long): Intent {
      val session = authSession(context)
      return Intent(context, DriverLocationService::class.java)
        .putExtra(EXTRA_NUMBER, number)
        .putExtra(EXTRA_INSTANCE_ID, session.instanceId)
        .putExtra(EXTRA_SESSION_TOKEN, session.getSessionToken(number))
    }
  }
}
