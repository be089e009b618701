package com.quameza.tutaxi

import android.content.Context

import java.io.SyncFailedException

/**
 * Keeps one StoredSession in the app's private preferences, so a service restarted by Android
 * can restore it.
 */
class SessionStore(context: Context) {
  private val preferences =
    context.getSharedPreferences("driver_session", Context.MODE_PRIVATE)

  fun read(): StoredSession? {
    val id = preferences.getString("id", null) ?: return null
    return StoredSession(
      id,
      preferences.getString("url", null) ?: return null,
      preferences.getBoolean("persistent", false),
      preferences.getString("token_hash", null) ?: return null,
      preferences.getString("session_token", null) ?: return null,
    )
  }

  /**
   * A null session clears the store. commit writes synchronously, so a write that did not reach
   * storage throws instead of being lost.
   */
  @Throws(SyncFailedException::class)
  fun write(session: StoredSession?) {
    val editor = preferences.edit().clear()
    if (session != null) {
      editor.putString("id", session.id)
        .putString("url", session.url)
        .putBoolean("persistent", session.isPersistent)
        .putString("token_hash", session.tokenHash)
        .putString("session_token", session.sessionToken)
    }
    if (!editor.commit()) {
      throw SyncFailedException("No se pudo guardar la sesión de seguimiento.")
    }
  }
}
