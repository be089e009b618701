package com.quameza.tutaxi

/**
 * Decides which update channel an installation belongs to and which URLs a direct APK download may
 * fetch.
 */
object DistributionPolicy {
  private const val PLAY_STORE_INSTALLER = "com.android.vending"

  private val WEB_DOWNLOAD_HOSTS = setOf("descargas.quameza.com")

  /**
   * The Play Store installer wins over the signer, so a Play install is never treated as direct.
   */
  fun resolveChannel(installer: String?, certificateHashes: Set<String>): DistributionChannel {
    return when {
      installer == PLAY_STORE_INSTALLER -> DistributionChannel.PLAY
      certificateHashes.contains(MainActivity.APK_CERT_HASH) -> DistributionChannel.WEB
      else -> DistributionChannel.UNKNOWN
    }
  }

  fun isAllowedWebUrl(url: String): Boolean {
    return HttpUrlPolicy.isAllowedUrl(url, false, WEB_DOWNLOAD_HOSTS)
  }
}
