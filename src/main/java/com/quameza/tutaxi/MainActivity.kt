/*
 * Connects the Flutter side of the app to Android through several method channels. One channel
 * closes the task. One reports how the app was installed and drives Play or direct APK updates.
 * One stores tracking consent and starts or stops DriverLocationService, and one copies a
 * clipboard image into the cache. The update paths first resolve the install channel from the
 * installer package and signing-certificate hashes, and they refuse work meant for the other
 * channel. A direct APK update takes two calls: a background download that verifies the file and
 * keeps it as update-<versionCode>.apk in the cache, then a separate call that verifies that file
 * again and opens the system installer.
 */
package com.quameza.tutaxi

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.OkHttpClient
import okhttp3.Request
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class MainActivity : FlutterActivity() {
  /**
   * Created on first use, so a session that never touches Play updates never builds the manager.
   */
  private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(this) }
  /**
   * Claimed with compareAndSet when a web download starts and cleared on every completion path, so
   * only one download writes the update files at a time; a second request while it is set gets
   * BUSY.
   */
  private val updateInProgress = AtomicBoolean(false)
  private val httpClient: OkHttpClient by lazy {
    // Redirects are followed manually so every hop is checked against the allowed URLs.
    OkHttpClient.Builder()
      .followRedirects(false)
      .followSslRedirects(false)
      .connectTimeout(15L, TimeUnit.SECONDS)
      .readTimeout(45L, TimeUnit.SECONDS)
      .callTimeout(3L, TimeUnit.MINUTES)
      .build()
  }
  private val exitChannelName = "com.quameza.tutaxi/exit"

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)

    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      exitChannelName
    ).setMethodCallHandler { call, result ->
      if (call.method == "closeApp") {
        // Replies before finishing so the Dart call completes while the engine is still attached;
        // any other method on this channel is answered as not implemented.
        result.success(null)
        finishAndRemoveTask()
      } else {
        result.notImplemented()
      }
    }

    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "com.quameza.tutaxi/app_update"
    ).setMethodCallHandler { call, result ->
      when (call.method) {
        "getDistribution" -> try {
            // The signing flags make the PackageInfo carry certificate data; without them the hash
            // set passed to resolveChannel would be empty.
            val packageInfo = packageManager.getPackageInfo(
              packageName, getPackageManagerFlags()
            )
            // From Android R the installer comes from InstallSourceInfo, and older releases use
            // the deprecated getInstallerPackageName; either can be null, and that null is passed
            // to resolveChannel as is.
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
              @Suppress("DEPRECATION")
              packageManager.getInstallerPackageName(packageName)
            }

            // The reply is a map holding the channel's wireValue and the installed versionCode as
            // a Long. Any failure, including a failed package lookup, becomes DISTRIBUTION_UNKNOWN
            // with the exception message as details.
            result.success(
              mapOf(
                "channel" to DistributionPolicy
                  .resolveChannel(installer, getSigningCertificateHashes(packageInfo))
                  .wireValue,
                "versionCode" to getVersionCode(packageInfo),
              )
            )
          } catch (exception: Exception) {
            result.error(
              "DISTRIBUTION_UNKNOWN",
              "No se pudo determinar de forma segura el canal y versionCode instalados.",
              exception.message
            )
          }

        "checkPlayUpdate" -> runPlayUpdateCheck(result)
        "startPlayUpdate" -> runPlayUpdateStart(
          call.argument<Number>("versionCode")?.toLong(), result
        )
        "completePlayUpdate" -> runPlayUpdateComplete(result)
        "downloadWebUpdate" -> requestWebUpdateDownload(
          call.argument<String>("url"),
          call.argument<Number>("versionCode")?.toLong(),
          result
        )
        "openWebUpdateInstaller" -> runWebUpdateInstaller(
          call.argument<Number>("versionCode")?.toLong(), result
        )
        "canInstallWebUpdate" -> {
          // When the channel check fails it has already replied with an error, so nothing more is
          // sent. canRequestPackageInstalls only exists from Android O, so older releases always
          // answer true.
          if (ensureInstallChannel(DistributionChannel.WEB, result)) {
            result.success(
              Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                packageManager.canRequestPackageInstalls()
            )
          }
        }
        else -> result.notImplemented()
      }
    }

    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "com.quameza.tutaxi/driver_location"
    ).setMethodCallHandler { call, result ->
      when (call.method) {
        "consent" -> {
          // A missing id becomes the empty string, which the pattern rejects, so consent is never
          // stored for an absent id.
          val consentId = call.argument<String>("id") ?: ""
          if (!SESSION_ID_PATTERN.matches(consentId)) {
            result.error("SESSION", "Sesión no válida.", null)
            return@setMethodCallHandler
          }
          // commit writes synchronously and returns whether the write succeeded, so success is
          // reported only when the id reached storage; the new id replaces any earlier consent_id.
          if (getSharedPreferences(
              "driver_tracking", Context.MODE_PRIVATE
            ).edit().putString("consent_id", consentId).commit()
          ) {
            result.success(null)
          } else {
            result.error("STORAGE", "No se pudo guardar la autorización.", null)
          }
        }
        "hasConsent" -> {
          // An empty or missing id always answers false; otherwise the answer is true only when
          // the id equals the stored consent_id exactly.
          val consentId = call.argument<String>("id") ?: ""
          result.success(
            consentId.isNotEmpty() &&
              getSharedPreferences(
                "driver_tracking", Context.MODE_PRIVATE
              ).getString("consent_id", null) == consentId
          )
        }
        "endAuthChange" -> try {
          // Failures here and in beginAuthChange are reported as STORAGE with no details, so the
          // Dart side only learns that the session change could not be protected.
          DriverLocationService.unregister(
            this@MainActivity,
            call.argument<String>("id") ?: "",
            call.argument<String>("token") ?: ""
          )
          result.success(null)
        } catch (_: Exception) {
          result.error("STORAGE", "No se pudo proteger el cambio de sesión.", null)
        }
        "beginAuthChange" -> try {
          DriverLocationService.shutdown(this@MainActivity)
          result.success(null)
        } catch (_: Exception) {
          result.error("STORAGE", "No se pudo proteger el cambio de sesión.", null)
        }
        "status" -> result.success(DriverLocationService.getStatus(this@MainActivity))
        "token" -> try {
          val sessionId = call.argument<String>("id") ?: ""
          // When checkConsent returns false the service is stopped but the reply is still success;
          // only an exception produces an error, and that path stops the service too.
          if (!DriverLocationService.checkConsent(
              this@MainActivity, sessionId, call.argument<String>("token") ?: ""
            )
          ) {
            stopService(Intent(this@MainActivity, DriverLocationService::class.java))
          }
          result.success(null)
        } catch (_: Exception) {
          stopService(Intent(this@MainActivity, DriverLocationService::class.java))
          result.error("STORAGE", "No se pudo actualizar la autorización.", null)
        }
        "beginDisable" -> try {
          // The lambda handed to revokeConsent removes the stored consent_id. The ticket that
          // revokeConsent returns is the success reply, and resumeDisable reads a ticket argument
          // of the same name. The service is stopped on both the success and the failure path.
          val disableTicket = DriverLocationService.revokeConsent(
            this@MainActivity,
            call.argument<String>("id") ?: "",
            call.argument<String>("token") ?: ""
          ) {
            getSharedPreferences(
              "driver_tracking", Context.MODE_PRIVATE
            ).edit().remove("consent_id").commit()
          }
          stopService(Intent(this@MainActivity, DriverLocationService::class.java))
          result.success(disableTicket)
        } catch (_: Exception) {
          stopService(Intent(this@MainActivity, DriverLocationService::class.java))
          result.error(
            "STORAGE", "No se pudo preparar la desactivación del seguimiento.", null
          )
        }
        "resumeDisable" -> {
          // Declared outside the try so the catch can mark the session as failed when startSession
          // returned an id but a later step, such as starting the service, threw.
          var disablingSessionId: Long? = null
          try {
            val sessionId = call.argument<String>("id") ?: ""
            val bearerToken = call.argument<String>("token") ?: ""
            val disableUrl = call.argument<String>("url") ?: ""
            val disableOutsideCubaTest =
              call.argument<Boolean>("fueraCubaPrueba") == true
            // Permissions are checked before startSession, so a missing permission fails without
            // creating a session; the exception ends in the START error.
            if (!hasDriverTrackingPermissions()) {
              throw IllegalStateException("Permisos de ubicación o notificaciones incompletos")
            }
            // The ticket does not cover the URL, so it must pass the same policy as in start.
            if (!HttpUrlPolicy.isTrackingUrl(false, disableOutsideCubaTest, disableUrl)) {
              throw IllegalArgumentException("URL de seguimiento no válida")
            }
            disablingSessionId = DriverLocationService.startSession(
              this@MainActivity,
              call.argument<String>("ticket") ?: "",
              sessionId,
              bearerToken,
              disableUrl,
              disableOutsideCubaTest
            ) {
              // This lambda writes the sessionId back as consent_id and throws if the commit
              // fails.
              if (!getSharedPreferences(
                  "driver_tracking", Context.MODE_PRIVATE
                ).edit().putString("consent_id", sessionId).commit()
              ) {
                throw IllegalStateException("No se pudo restaurar el consentimiento")
              }
            }
            startTrackingService(disablingSessionId)
            result.success(null)
          } catch (_: Exception) {
            // Errors from markStartFailed are swallowed so the service is still stopped and Dart
            // still receives the START error.
            disablingSessionId?.let {
              try {
                DriverLocationService.markStartFailed(this@MainActivity, it)
              } catch (_: Exception) {
              }
            }
            stopService(Intent(this@MainActivity, DriverLocationService::class.java))
            result.error(
              "START",
              "No se pudo restaurar el seguimiento; vuelva a activarlo desde la app.",
              null
            )
          }
        }
        "stop" -> {
          try {
            // check throws IllegalStateException when the commit returns false, which is reported
            // as STORAGE; consent_id and consent_id_prueba are removed in a single commit.
            DriverLocationService.stopWithReason(this@MainActivity)
            check(
              getSharedPreferences("driver_tracking", Context.MODE_PRIVATE).edit()
                .remove("consent_id").remove("consent_id_prueba").commit()
            )
            result.success(null)
          } catch (_: Exception) {
            result.error("STORAGE", "No se pudo borrar la autorización.", null)
          } finally {
            // In finally, so the service is asked to stop whether stopWithReason failed, the
            // preference write failed, or both succeeded.
            stopService(Intent(this@MainActivity, DriverLocationService::class.java))
          }
        }
        "check", "start" -> {
          val sessionId = call.argument<String>("id") ?: ""
          val bearerToken = call.argument<String>("token") ?: ""
          val trackingUrl = call.argument<String>("url") ?: ""
          val outsideCubaTest = call.argument<Boolean>("fueraCubaPrueba") == true
          // Same permission test as hasDriverTrackingPermissions, written out here. Background
          // location is only a separate permission from Android Q, so older releases count it as
          // granted.
          val hasPreciseLocation = checkSelfPermission(
            Manifest.permission.ACCESS_FINE_LOCATION
          ) == PackageManager.PERMISSION_GRANTED
          val hasBackgroundLocation = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            checkSelfPermission(
              Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
          val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
          val notificationChannel =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              notificationManager.getNotificationChannel(
                "tutaxi_driver_location"
              )
            } else {
              null
            }
          // A null channel, either before Android O or when the channel has not been created,
          // counts as enabled as long as app notifications are on; a channel set to
          // IMPORTANCE_NONE counts as disabled.
          val notificationsEnabled =
            notificationManager.areNotificationsEnabled() &&
              (
                notificationChannel == null ||
                  notificationChannel.importance != NotificationManager.IMPORTANCE_NONE
                )

          // The checks run in a fixed order: permissions; then, for check, an early success; then
          // session id format, non-empty token and tracking URL; then stored consent. So check
          // only ever reports permission problems, and start reports the first step that fails.
          if (!hasPreciseLocation || !hasBackgroundLocation || !notificationsEnabled) {
            result.error(
              "PERMISSION",
              "Se necesitan ubicación precisa, ubicación siempre y notificaciones habilitadas.",
              null
            )
          } else if (call.method == "check") {
            result.success(null)
          } else if (
            !SESSION_ID_PATTERN.matches(sessionId) || bearerToken.isEmpty() ||
            !HttpUrlPolicy.isTrackingUrl(
              false,
              outsideCubaTest,
              trackingUrl
            )
          ) {
            result.error("SESSION", "Sesión o configuración no válida.", null)
          } else if (
            getSharedPreferences(
              "driver_tracking", Context.MODE_PRIVATE
            ).getString("consent_id", null) != sessionId
          ) {
            // Consent must have been stored by the consent method with the very same id. For
            // example, a stored xyz followed by start with abc123 gives CONSENT even when every
            // earlier check passed.
            result.error(
              "CONSENT", "Autorice primero el seguimiento de ubicación.", null
            )
          } else {
            // Kept outside the try so the catch can call markStartFailed only when startTracking
            // has returned an id.
            var startingSessionId: Long? = null
            try {
              startingSessionId = DriverLocationService.startTracking(
                this@MainActivity,
                sessionId,
                bearerToken,
                trackingUrl,
                outsideCubaTest
              )
              // startTrackingService throws when the system returns no component; that lands in
              // the catch too, which marks the session failed and stops the service.
              startTrackingService(startingSessionId)
              result.success(null)
            } catch (_: Exception) {
              startingSessionId?.let {
                try {
                  DriverLocationService.markStartFailed(this@MainActivity, it)
                } catch (_: Exception) {
                }
              }
              stopService(Intent(this@MainActivity, DriverLocationService::class.java))
              result.error(
                "START",
                "Android no permitió iniciar el seguimiento o guardar su autorización.",
                null
              )
            }
          }
        }
        else -> result.notImplemented()
      }
    }

    // The certificado method always answers null; every other method is not implemented.
    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "com.quameza.tutaxi/prueba_confianza"
    ).setMethodCallHandler { call, result ->
      when (call.method) {
        "certificado" -> result.success(null)
        else -> result.notImplemented()
      }
    }

    MethodChannel(
      flutterEngine.dartExecutor.binaryMessenger,
      "com.quameza.tutaxi/clipboard_image"
    ).setMethodCallHandler { call, result ->
      if (call.method != "getClipboardImage") {
        result.notImplemented()
        return@setMethodCallHandler
      }

      try {
        val clipboard = getSystemService(
          CLIPBOARD_SERVICE
        ) as ClipboardManager
        // Only the first clip item is read, and only when it holds a content URI whose resolved
        // MIME type starts with image/. Text clips, empty clips and other types answer null rather
        // than an error.
        val clip = clipboard.primaryClip
        if (clip == null || clip.itemCount == 0) {
          result.success(null)
          return@setMethodCallHandler
        }
        val uri = clip.getItemAt(0).uri
        if (uri == null) {
          result.success(null)
          return@setMethodCallHandler
        }
        val mimeType = contentResolver.getType(uri).orEmpty()
        if (!mimeType.startsWith("image/")) {
          result.success(null)
          return@setMethodCallHandler
        }

        // Image types not listed, such as image/gif, fall back to .jpg; the extension only names
        // the cache file and does not change the bytes.
        val extension = when (mimeType.lowercase()) {
          "image/png" -> ".png"
          "image/webp" -> ".webp"
          "image/heic" -> ".heic"
          "image/heif" -> ".heif"
          else -> ".jpg"
        }
        // The millisecond timestamp keeps repeated pastes from reusing one name; this handler does
        // not delete the copy after replying.
        val outputFile = File(
          cacheDir, "tutaxi_comprobante_${System.currentTimeMillis()}$extension"
        )
        val inputStream = contentResolver.openInputStream(uri)
          ?: throw IllegalStateException("No se pudo leer la imagen copiada.")
        inputStream.use { input ->
          FileOutputStream(outputFile).use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            // The running count is tested before each write, so no more than 15 MiB (15,728,640
            // bytes) is written. For a 16 MiB image, the chunk that crosses the limit throws, the
            // partial file is deleted, and the message becomes the CLIPBOARD_IMAGE_ERROR message.
            var copied = 0L
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              copied += read
              if (copied > 15L * 1024L * 1024L) {
                outputFile.delete()
                throw IllegalArgumentException("La imagen supera el límite de 15 MB.")
              }
              output.write(buffer, 0, read)
            }
          }
        }
        // The reply is the absolute path of the cached copy, not the clipboard URI.
        result.success(outputFile.absolutePath)
      } catch (exception: Exception) {
        result.error(
          "CLIPBOARD_IMAGE_ERROR", exception.message, null
        )
      }
    }
  }

  /**
   * Replies with CHANNEL or DISTRIBUTION_UNKNOWN itself before returning false, so callers simply
   * return on false and must not reply again; on true nothing has been sent yet.
   */
  private fun ensureInstallChannel(
    expected: DistributionChannel,
    result: MethodChannel.Result
  ): Boolean {
    return try {
      if (getInstallChannel() == expected) {
        true
      } else {
        result.error(
          "CHANNEL",
          "El canal de instalación no coincide con la operación solicitada.",
          null
        )
        false
      }
    } catch (exception: Exception) {
      result.error(
        "DISTRIBUTION_UNKNOWN",
        "No se pudo verificar el canal de instalación.",
        exception.message
      )
      false
    }
  }

  private fun runPlayUpdateCheck(result: MethodChannel.Result) {
    if (!ensureInstallChannel(
        DistributionChannel.PLAY, result
      )
    ) {
      return
    }
    // Read without signing flags because only the version is needed here.
    val installedVersionCode = try {
      val packageInfo = packageManager.getPackageInfo(packageName, 0)
      getVersionCode(packageInfo)
    } catch (exception: Exception) {
      result.error(
        "VERSION", "No se pudo leer el versionCode instalado.",
        exception.message
      )
      return
    }
    // The downloaded state takes precedence and is reported whatever its version. Available needs
    // a strictly higher versionCode: with 40 installed and 40 offered, the answer is none.
    appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
      val updateInfo =
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
          mapOf(
            "status" to "downloaded",
            "versionCode" to info.availableVersionCode(),
          )
        } else if (
          info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
          info.availableVersionCode() > installedVersionCode &&
          info.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build())
        ) {
          mapOf(
            "status" to "available",
            "versionCode" to info.availableVersionCode(),
          )
        } else {
          mapOf("status" to "none")
        }
      result.success(updateInfo)
    }.addOnFailureListener { exception ->
      result.error(
        "PLAY_UPDATE_CHECK",
        "Google Play no pudo consultar la actualización.",
        exception.message
      )
    }
  }

  private fun runPlayUpdateStart(
    expectedVersionCode: Long?,
    result: MethodChannel.Result
  ) {
    if (!ensureInstallChannel(
        DistributionChannel.PLAY, result
      )
    ) {
      return
    }
    // A missing, zero or negative versionCode fails before Play is queried.
    if (expectedVersionCode == null || expectedVersionCode <= 0L) {
      result.error(
        "VERSION",
        "El versionCode de la actualización no es válido.",
        null
      )
      return
    }

    // The info is fetched again and must offer exactly the versionCode that was passed in. If the
    // check saw 42 and Play now offers 43, the start fails with UPDATE_UNAVAILABLE and a new check
    // is needed.
    appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
      val matchesPolicy = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
        info.availableVersionCode().toLong() == expectedVersionCode &&
        info.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build())
      if (!matchesPolicy) {
        result.error(
          "UPDATE_UNAVAILABLE",
          "Google Play ya no ofrece esa actualización para esta cuenta o pista.",
          null
        )
      } else {
        try {
          // A false return, meaning the flow was not launched, is reported apart from a thrown
          // exception; PLAY_UPDATE_REQUEST_CODE is the request code the launched flow is started
          // with.
          val started = appUpdateManager.startUpdateFlowForResult(
            info, this, AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(),
            PLAY_UPDATE_REQUEST_CODE
          )
          if (started) {
            result.success(null)
          } else {
            result.error(
              "PLAY_UPDATE_START",
              "Google Play no inició el flujo de actualización.",
              null
            )
          }
        } catch (exception: Exception) {
          result.error(
            "PLAY_UPDATE_START",
            "No se pudo iniciar el flujo de Google Play.",
            exception.message
          )
        }
      }
    }.addOnFailureListener { exception ->
      result.error(
        "PLAY_UPDATE_START",
        "No se pudo confirmar la actualización de Google Play.",
        exception.message
      )
    }
  }

  private fun runPlayUpdateComplete(result: MethodChannel.Result) {
    if (!ensureInstallChannel(
        DistributionChannel.PLAY, result
      )
    ) {
      return
    }
    appUpdateManager.completeUpdate().addOnSuccessListener { _: Void? ->
      result.success(null)
    }.addOnFailureListener { exception ->
      result.error(
        "PLAY_UPDATE_COMPLETE",
        "No se pudo completar la actualización de Google Play.",
        exception.message
      )
    }
  }

  private fun requestWebUpdateDownload(
    metadataUrl: String?,
    expectedVersionCode: Long?,
    result: MethodChannel.Result
  ) {
    if (!ensureInstallChannel(
        DistributionChannel.WEB, result
      )
    ) {
      return
    }

    // The installed version is the lower bound for the request. expectedVersionCode must be
    // strictly greater, so 40 installed with 40 expected is rejected as UPDATE_INPUT. The starting
    // URL must also pass isAllowedWebUrl, all before any network access.
    val installedVersionCode = try {
      val packageInfo = packageManager.getPackageInfo(packageName, 0)
      getVersionCode(packageInfo)
    } catch (exception: Exception) {
      result.error(
        "VERSION", "No se pudo leer el versionCode instalado.",
        exception.message
      )
      return
    }

    if (
      metadataUrl == null || !DistributionPolicy.isAllowedWebUrl(metadataUrl) ||
      expectedVersionCode == null || expectedVersionCode <= installedVersionCode
    ) {
      result.error(
        "UPDATE_INPUT",
        "La URL o el versionCode del APK no son válidos.",
        null
      )
      return
    }

    // Without the per-app install permission, no download happens on this call. The settings
    // screen is opened and permissionRequired true is returned, so the download has to be
    // requested again once the permission is granted.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      !packageManager.canRequestPackageInstalls()
    ) {
      try {
        startActivity(
          Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:$packageName")
          )
        )
        result.success(mapOf("permissionRequired" to true))
      } catch (exception: Exception) {
        result.error(
          "INSTALL_PERMISSION",
          "Android no permitió abrir el ajuste de instalación.",
          exception.message
        )
      }
      return
    }

    // The flag is claimed only after every input and permission check, so rejected requests never
    // leave it set.
    if (!updateInProgress.compareAndSet(false, true)) {
      result.error(
        "BUSY", "Ya hay una descarga de actualización en curso.", null
      )
      return
    }

    // Download and verification run on a worker thread; every reply is posted back with
    // runOnUiThread because channel results are delivered from the main thread.
    Thread(
      {
        try {
          val apkFile = downloadApkFile(metadataUrl, expectedVersionCode)
          runOnUiThread {
            try {
              // After the download the channel is checked again and the file must still exist. If
              // either check fails, the verified APK is deleted and an error is sent instead of
              // success.
              if (getInstallChannel() != DistributionChannel.WEB || !apkFile.isFile) {
                throw IllegalStateException(
                  "No se pudo conservar el APK verificado en el canal directo."
                )
              }
              result.success(
                mapOf(
                  "permissionRequired" to false,
                  "downloaded" to true,
                )
              )
            } catch (exception: Exception) {
              apkFile.delete()
              result.error(
                "WEB_UPDATE_DOWNLOAD",
                "No se pudo conservar el APK descargado.",
                exception.message
              )
            } finally {
              updateInProgress.set(false)
            }
          }
        } catch (exception: Exception) {
          runOnUiThread {
            // The flag is cleared before the error reply, as the finally block does on the success
            // path, so a new download can start right after any reply.
            updateInProgress.set(false)
            result.error(
              "WEB_UPDATE_DOWNLOAD",
              "No se pudo descargar o verificar el APK web.",
              exception.message
            )
          }
        }
      },
      "TuTaxi-web-update"
    ).start()
  }

  private fun downloadApkFile(
    metadataUrl: String,
    expectedVersionCode: Long
  ): File {
    // The response body of this URL, after redirects, is itself written out as the APK; no
    // separate document is parsed here.
    var requestUri = URI(metadataUrl)
    var resolvedFile: File? = null
    // Redirects are resolved by hand so each target is checked before it is requested.
    repeat(6) {
      // toASCIIString gives the percent-encoded form, and the same string is both checked and
      // requested, so the policy sees exactly what is fetched.
      val requestUrl = requestUri.toASCIIString()
      if (!DistributionPolicy.isAllowedWebUrl(requestUrl)) {
        throw IllegalStateException(
          "El servidor redirigió fuera de las URL de descarga web permitidas."
        )
      }
      val downloadRequest = Request.Builder()
        .url(requestUrl)
        .get()
        .build()
      httpClient.newCall(downloadRequest).execute().use { response ->
        val code = response.code()
        if (code in 300..399) {
          val location = response.header(
            "Location"
          ) ?: throw IllegalStateException(
            "La redirección del APK no incluyó Location."
          )
          if (it >= 5) {
            throw IllegalStateException(
              "El APK web excedió el límite de redirecciones."
            )
          }
          requestUri = requestUri.resolve(location)
          // Leaves only the use block, which closes the redirect response; resolvedFile is still
          // null, so the loop moves on to the next hop.
          return@use
        }
        if (!response.isSuccessful()) {
          throw IllegalStateException(
            "El servidor web respondió HTTP $code."
          )
        }
        val body = response.body()
          ?: throw IllegalStateException("La respuesta del APK está vacía.")
        // A declared length over the limit fails before anything is written; an unknown or zero
        // length skips this test, and the running count below enforces the limit.
        if (body.contentLength() > 0L && body.contentLength() > MAX_APK_BYTES) {
          throw IllegalStateException(
            "El APK supera el tamaño máximo permitido."
          )
        }

        val updateDir = File(cacheDir, "updates")
        if (!updateDir.isDirectory && !updateDir.mkdirs()) {
          throw IllegalStateException(
            "No se pudo preparar el directorio temporal de actualización."
          )
        }
        // Bytes go to a .part file first, and only a file that passed verifyApkSignature is
        // renamed to update-<versionCode>.apk, the name runWebUpdateInstaller looks for.
        val temporaryFile = File(
          updateDir, "update-$expectedVersionCode.apk.part"
        )
        val verifiedApk = File(
          updateDir, "update-$expectedVersionCode.apk"
        )
        // Set before writing; if any later step throws, the exception leaves the method, so the
        // value is never returned.
        resolvedFile = verifiedApk

        try {
          body.byteStream().use { input ->
            FileOutputStream(temporaryFile).use { output ->
              val buffer = ByteArray(16 * 1024)
              var totalBytes = 0L
              while (true) {
                val readBytes = input.read(buffer)
                if (readBytes < 0) break
                totalBytes += readBytes
                // MAX_APK_BYTES is 150 MiB (157,286,400 bytes); the test runs before the write,
                // and the catch below deletes the partial .part file.
                if (totalBytes > MAX_APK_BYTES) {
                  throw IllegalStateException(
                    "El APK supera el tamaño máximo permitido."
                  )
                }
                output.write(buffer, 0, readBytes)
              }
              // sync pushes the file contents to storage before the archive is parsed and renamed.
              output.fd.sync()
            }
          }

          verifyApkSignature(temporaryFile, expectedVersionCode)
          // An earlier file for the same versionCode is deleted first so the rename puts the new
          // file in its place; if that delete fails, the download aborts rather than keeping the
          // old file.
          if (verifiedApk.exists() && !verifiedApk.delete()) {
            throw IllegalStateException(
              "No se pudo reemplazar el APK temporal anterior."
            )
          }
          if (!temporaryFile.renameTo(verifiedApk)) {
            throw IllegalStateException("No se pudo guardar el APK verificado.")
          }
        } catch (exception: Exception) {
          // Any failure removes the .part file and rethrows, and the worker thread then replies
          // with WEB_UPDATE_DOWNLOAD.
          temporaryFile.delete()
          throw exception
        }
      }
      // Returns after the first non-redirect response; after a redirect resolvedFile is still
      // null, so the next iteration runs.
      resolvedFile?.let { return it }
    }
    throw IllegalStateException(
      "No se pudo completar la descarga del APK web."
    )
  }

  private fun runWebUpdateInstaller(
    expectedVersionCode: Long?,
    result: MethodChannel.Result
  ) {
    if (!ensureInstallChannel(
        DistributionChannel.WEB, result
      )
    ) {
      return
    }
    try {
      val packageInfo = packageManager.getPackageInfo(packageName, 0)
      val installedVersionCode = getVersionCode(packageInfo)
      // Same bound as the download: the expected versionCode must be above the installed one, so a
      // stale request for an already installed version fails as INSTALLER.
      if (expectedVersionCode == null || expectedVersionCode <= installedVersionCode) {
        throw IllegalStateException(
          "El versionCode de la actualización no es válido."
        )
      }
      // As in the download path, a missing install permission opens the settings screen and
      // answers permissionRequired true without opening the installer.
      if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !packageManager.canRequestPackageInstalls()
      ) {
        startActivity(
          Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:$packageName")
          )
        )
        result.success(mapOf("permissionRequired" to true))
        return
      }

      // The path matches the name downloadApkFile gives a verified file, chosen by the versionCode
      // passed in.
      val apkFile = File(
        cacheDir,
        "updates/update-$expectedVersionCode.apk"
      )
      if (!apkFile.isFile) {
        throw IllegalStateException(
          "No existe un APK verificado para esa versión."
        )
      }
      // The file is verified again here, so a file that no longer matches the package, version or
      // signer fails with INSTALLER instead of reaching the system installer.
      verifyApkSignature(apkFile, expectedVersionCode)
      // getUriForFile throws when no configured provider with this authority covers the path; that
      // also ends in the INSTALLER error.
      val apkUri = FileProvider.getUriForFile(
        this, "$packageName.updates", apkFile
      )
      val installIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(
          apkUri, "application/vnd.android.package-archive"
        )
        // The read grant lets the installer open the content URI, and NEW_TASK starts it in its
        // own task.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      startActivity(installIntent)
      result.success(
        mapOf(
          "permissionRequired" to false,
          "installerOpened" to true,
        )
      )
    } catch (exception: Exception) {
      result.error(
        "INSTALLER",
        "Android no pudo abrir el instalador del APK verificado.",
        exception.message
      )
    }
  }

  /**
   * Same resolution as getDistribution; it throws when the lookup fails, and callers turn that
   * into DISTRIBUTION_UNKNOWN or a download error.
   */
  private fun getInstallChannel(): DistributionChannel {
    val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      packageManager.getInstallSourceInfo(packageName).installingPackageName
    } else {
      @Suppress("DEPRECATION")
      packageManager.getInstallerPackageName(packageName)
    }
    val packageInfo = packageManager.getPackageInfo(
      packageName, getPackageManagerFlags()
    )
    return DistributionPolicy.resolveChannel(
      installer, getSigningCertificateHashes(packageInfo)
    )
  }

  private fun verifyApkSignature(
    apkFile: File,
    expectedVersionCode: Long
  ) {
    // getPackageArchiveInfo returns null when the file cannot be parsed as a package. The checks
    // then require this app's package name, exactly the expected versionCode (expected 42 with an
    // archive of 41 fails), and a signer hash equal to APK_CERT_HASH.
    val archiveInfo = packageManager.getPackageArchiveInfo(
      apkFile.absolutePath, getPackageManagerFlags()
    ) ?: throw IllegalArgumentException(
      "El archivo descargado no es un APK instalable."
    )
    if (archiveInfo.packageName != packageName) {
      throw IllegalStateException("El APK descargado pertenece a otra aplicación.")
    }
    if (getVersionCode(archiveInfo) != expectedVersionCode) {
      throw IllegalStateException(
        "El versionCode real del APK no coincide con el manifiesto web."
      )
    }
    val apkCertificates = getSigningCertificateHashes(archiveInfo)
    if (!apkCertificates.contains(APK_CERT_HASH)) {
      throw IllegalStateException(
        "La firma del APK no corresponde al canal directo autorizado."
      )
    }
  }

  /**
   * From Android P, longVersionCode also carries versionCodeMajor in its upper 32 bits, so every
   * comparison in this class uses that full long value.
   */
  private fun getVersionCode(packageInfo: PackageInfo): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      packageInfo.versionCode.toLong()
    }
  }

  private fun getSigningCertificateHashes(
    packageInfo: PackageInfo
  ): Set<String> {
    // apkContentsSigners lists the signers of the current APK contents; a missing signingInfo or
    // signatures array becomes an empty list, and so an empty set.
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.signingInfo?.apkContentsSigners?.toList()
        ?: emptyList()
    } else {
      @Suppress("DEPRECATION")
      packageInfo.signatures?.toList() ?: emptyList()
    }

    // Each certificate encoding is hashed with SHA-256 and written as 64 uppercase hex digits with
    // no separators, the form APK_CERT_HASH is written in; equal certificates collapse into one
    // entry.
    return signatures.map { signature ->
        MessageDigest.getInstance("SHA-256")
          .digest(signature.toByteArray())
          .joinToString("") { byte -> "%02X".format(byte) }
      }.toSet()
  }

  /**
   * From Android P the signing-certificate flag is used; older releases use the deprecated
   * signatures flag, which getSigningCertificateHashes reads on those releases.
   */
  private fun getPackageManagerFlags(): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      PackageManager.GET_SIGNING_CERTIFICATES
    } else {
      @Suppress("DEPRECATION")
      PackageManager.GET_SIGNATURES
    }
  }

  /**
   * Same conditions as the check and start branch: fine location, background location from Android
   * Q, app notifications on, and the tracking channel, when it exists, not set to IMPORTANCE_NONE.
   */
  private fun hasDriverTrackingPermissions(): Boolean {
    val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    val notificationChannel =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        notificationManager.getNotificationChannel(
          "tutaxi_driver_location"
        )
      } else {
        null
      }
    return checkSelfPermission(
      Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED &&
      (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
          checkSelfPermission(
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
          ) == PackageManager.PERMISSION_GRANTED
        ) &&
      notificationManager.areNotificationsEnabled() &&
      (
        notificationChannel == null ||
          notificationChannel.importance != NotificationManager.IMPORTANCE_NONE
        )
  }

  /**
   * startForegroundService and startService return null when the service cannot be found; error
   * then throws IllegalStateException, and the callers catch it and mark the session start as
   * failed.
   */
  private fun startTrackingService(sessionId: Long) {
    val intent =
      DriverLocationService.buildStartIntent(this, sessionId)
    val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(intent)
    } else {
      startService(intent)
    }
    if (started == null) error("Servicio no disponible")
  }

  companion object {
    /**
     * matches needs the whole string to be one or more ASCII letters or digits, so abc123 passes
     * while abc-123 and the empty string fail.
     */
    private val SESSION_ID_PATTERN = Regex("[a-zA-Z0-9]+")

    /**
     * Compared with the uppercase hex hashes from getSigningCertificateHashes by exact string
     * match, so the letter case must agree.
     */
    internal val APK_CERT_HASH =
      "F07E42CFFD735E4C7FB6147D74359160F3C46A78E168E78314848FA6D48F7FAD"

    /**
     * 150 MiB, applied both to the declared length and to the running byte count of a download.
     */
    private val MAX_APK_BYTES = 150L * 1024 * 1024

    private val PLAY_UPDATE_REQUEST_CODE = 6417
  }
}
