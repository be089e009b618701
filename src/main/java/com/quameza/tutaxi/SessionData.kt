package com.quameza.tutaxi

/**
 * The tracking session as SessionStore keeps it: the bearer token only as its hash, next to the
 * session token that a restarted service must present.
 */
data class StoredSession(
  val id: String,
  val url: String,
  val isPersistent: Boolean,
  val tokenHash: String,
  val sessionToken: String,
)

/**
 * The driver login that the Dart side keeps.
 */
data class AuthInfo(val id: String, val role: String, val token: String)
