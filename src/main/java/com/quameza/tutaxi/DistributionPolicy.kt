package com.quameza.tutaxi

/**
 * Decides which update channel an installation belongs to and which URLs a direct APK download may
 * fetch.
 */
object DistributionPolicy {
  private const val PLAY_STORE_INSTALLER = "com.android.vending"

  /**
   * SHA-256 of the direct channel's signing certificate, in the uppercase hex form that
   * MainActivity's getSigningCertificateHashes produces.
   */
  private const val WEB_CERT_HASH =
    "F07E42CFFD735E4C7FB6147D74359160F3C46A78E168E78314848FA6D48F7FAD"

  private val WEB_DOWNLOAD_HOSTS = setOf("descargas.quameza.com")

  /**
   * The Play Store installer wins over the signer, so a Play install is never treated as direct.
   */
  fun resolveChannel(installer: String?, certificateHashes: Set<String>): DistributionChannel {
    return when {
      installer == PLAY_STORE_INSTALLER -> DistributionChannel.PLAY
      certificateHashes.contains(WEB_CERT_HASH) -> DistributionChannel.WEB
      else -> DistributionChannel.UNKNOWN
    }
  }

  fun isAllowedWebUrl(url: String): Boolean {
    return HttpUrlPolicy.isAllowedUrl(url, false, WEB_DOWNLOAD_HOSTS)
  }
}
