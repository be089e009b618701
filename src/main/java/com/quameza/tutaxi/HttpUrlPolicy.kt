package com.quameza.tutaxi

import java.net.URI

/**
 * The hosts a driver's location may be sent to. The test hosts are accepted only for a session
 * started with fueraCubaPrueba.
 */
object HttpUrlPolicy {
  private val TRACKING_HOSTS = setOf("rastreo.quameza.com")
  private val TEST_TRACKING_HOSTS = setOf("pruebas.quameza.com")

  fun isTrackingUrl(allowCleartext: Boolean, outsideCubaTest: Boolean, url: String): Boolean {
    val hosts = if (outsideCubaTest) TRACKING_HOSTS + TEST_TRACKING_HOSTS else TRACKING_HOSTS
    return isAllowedUrl(url, allowCleartext, hosts)
  }

  /**
   * https, or http when allowCleartext; no user info; a host in hosts. A URL that does not parse is
   * refused.
   */
  internal fun isAllowedUrl(url: String, allowCleartext: Boolean, hosts: Set<String>): Boolean {
    val uri = try {
      URI(url)
    } catch (_: Exception) {
      return false
    }
    val schemeAllowed = uri.scheme == "https" || (allowCleartext && uri.scheme == "http")
    return schemeAllowed && uri.rawUserInfo == null && uri.host?.lowercase() in hosts
  }
}
