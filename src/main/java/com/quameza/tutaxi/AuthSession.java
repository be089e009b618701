/*
 * Coordinates one authenticated session. It keeps a record of the session in SessionStore, drives
 * a SessionStateMachine that holds the live Configuration and its pending cancel callback, and
 * hands callers a random session token that they must send back. A session starts through
 * replaceSession, through restoreSession from the stored record after caller-supplied validity,
 * consent and auth checks, or through resumeFromTicket using a one-shot ticket issued by
 * disableWithTicket. While holdCount, raised by pauseSession and lowered by releaseHold, is above
 * zero, new sessions are refused and token changes are not written. The records written here hold
 * a SHA-256 hash of the token, not the token itself.
 */
package com.quameza.tutaxi;

import java.io.SyncFailedException;
import java.security.MessageDigest;
import java.util.UUID;

import com.quameza.tutaxi.SessionStateMachine.Configuration;
import com.quameza.tutaxi.SessionStateMachine.Status;

import kotlin.jvm.functions.Function2;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class AuthSession {
   /**
    * Holds the single StoredSession that read returns; write(null) clears it, as stopSession,
    * endSession and disableWithTicket do.
    */
   public final SessionStore store;
   /**
    * Owns the live Configuration, the session numbers and the pending cancel callback; most calls
    * here delegate to it.
    */
   public final SessionStateMachine state;
   /**
    * Fresh for each object. resumeSession compares the caller's instance id with it to tell callers of
    * this object from those of an earlier one.
    */
   public final String instanceId;
   /**
    * Random UUID issued with a session. resumeSession compares callers' tokens with it,
    * getSessionToken hands it out, and replaceSession and restoreSession set it.
    */
   public String sessionToken;
   /**
    * Once true, resumeSession no longer falls back to the stored record when no session is live.
    * resumeSession, replaceSession, disableWithTicket and endSession set it.
    */
   public boolean stale;
   /**
    * Number of pauseSession calls not yet matched by releaseHold.
    */
   public int holdCount;
   /**
    * One-shot ticket from disableWithTicket. resumeFromTicket consumes it, and replace, pause, end
    * and a mismatching validateSession clear it.
    */
   public ResumeTicket resumeTicket;

   public AuthSession(SessionStore store) {
      Intrinsics.checkNotNullParameter(store, "store");
      this.store = store;
      this.state = new SessionStateMachine();
      this.instanceId = UUID.randomUUID().toString();
   }

   public final String getInstanceId() {
      return this.instanceId;
   }

   /**
    * Compares with the last number issued rather than the live configuration, so this stays true
    * for that number after the session stops.
    */
   public final boolean isCurrentSession(long number) {
      return this.state.isSession(number);
   }

   public final Configuration findConfiguration(long number) {
      return this.state.findConfiguration(number);
   }

   public final boolean markRunning(long number) {
      return this.state.markRunning(number);
   }

   public final Status getStatus() {
      return this.state.getStatus();
   }

   public final Configuration getConfiguration() {
      return this.state.currentConfiguration();
   }

   /**
    * Registers the callback only when no hold is active and config still equals the live
    * configuration; attachCancel invokes any earlier callback first.
    */
   public final synchronized boolean tryAttach(Configuration config, Function0 cancel) {
      Intrinsics.checkNotNullParameter(config, "config");
      Intrinsics.checkNotNullParameter(cancel, "cancel");
      return this.holdCount == 0 && this.state.attachCancel(config, cancel);
   }

   /**
    * Not synchronized here; the state machine's own lock covers the removal, which happens only if
    * cancel is the callback currently registered.
    */
   public final void unregisterCancel(Function0 cancel) {
      Intrinsics.checkNotNullParameter(cancel, "cancel");
      this.state.removeCancel(cancel);
   }

   /**
    * Unlike stopSession, this leaves the stored record in place and does not check a token.
    */
   public final synchronized void onServiceDestroyed(long number) {
      this.state.stopSession(number, "service_destroyed", null);
   }

   /**
    * Clears the store only when the state machine actually stopped the session, meaning number is
    * live and expectedToken is null or equal to its token.
    */
   public final synchronized boolean stopSession(long number, String reason, String expectedToken) throws SyncFailedException {
      Intrinsics.checkNotNullParameter(reason, "reason");
      if (!this.state.stopSession(number, reason, expectedToken)) {
         return false;
      } else {
         this.store.write(null);
         return true;
      }
   }

   /**
    * The old session is stopped, running its cancel callback, before the new record is written.
    * sessionToken changes only after the write succeeds, so a failed write leaves no live session
    * and the old token. Returns the new session number.
    */
   public final synchronized long replaceSession(String id, String token, String url, boolean persistent) throws SyncFailedException {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(token, "token");
      Intrinsics.checkNotNullParameter(url, "url");
      if (this.holdCount != 0) {
         throw new IllegalStateException("Authentication change in progress");
      } else {
         this.resumeTicket = null;
         this.stale = true;
         this.state.stopWithReason("replaced");
         // A new session token is issued on every replace, so tokens from earlier sessions stop
         // matching in resumeSession.
         String newSessionToken = UUID.randomUUID().toString();
         this.store.write(new StoredSession(id, url, persistent, this.hashToken(token), newSessionToken));
         this.sessionToken = newSessionToken;
         return this.state.startSession(id, token, url, persistent);
      }
   }

   /**
    * Cancels pending work and clears the stored record only on the outermost pause, then counts
    * the hold; the live configuration itself is not stopped.
    */
   public final synchronized void pauseSession() throws SyncFailedException {
      this.resumeTicket = null;
      this.state.clearPendingCancel();
      if (this.holdCount == 0) {
         this.store.write(null);
      }

      ++this.holdCount;
   }

   /**
    * With a live session, a null number gets its number back; a non-null number must match the
    * live number, this object's instanceId and sessionToken, otherwise the result is null. With no
    * live session and no earlier resume, the stored record is restored through restoreSession. For
    * a non-null number that requires a non-empty caller instance id that differs from this
    * object's, plus the stored session token. Example: the first call with an earlier object's id
    * and token restores; a repeat call returns null because stale is now set.
    */
   public final synchronized Long resumeSession(Long number, String callerInstanceId, String providedToken, Function1 auth, Function2 consent, Function2 valid) {
      Intrinsics.checkNotNullParameter(auth, "auth");
      Intrinsics.checkNotNullParameter(consent, "consent");
      Intrinsics.checkNotNullParameter(valid, "valid");
      Configuration configuration = this.state.currentConfiguration();
      if (configuration != null) {
         // Set even on a match, so a later call made after this session stops does not read the
         // store.
         this.stale = true;
         if (number != null && (!Intrinsics.areEqual(callerInstanceId, this.instanceId) || number != configuration.getNumber() || !Intrinsics.areEqual(providedToken, this.sessionToken))) {
            return null;
         } else {
            return configuration.getNumber();
         }
      } else if (this.stale) {
         return null;
      } else {
         this.stale = true;
         StoredSession stored = this.store.read();
         if (stored == null) {
            return null;
         } else if (number != null && (Intrinsics.areEqual(callerInstanceId, this.instanceId) || callerInstanceId == null || callerInstanceId.length() == 0 || providedToken == null || providedToken.length() == 0 || !Intrinsics.areEqual(providedToken, stored.getSessionToken()))) {
            return null;
         } else {
            return this.restoreSession(auth, consent, valid);
         }
      }
   }

   /**
    * Stops any live session and clears the store first. A ticket is issued only if clearConsent
    * returns true, both arguments are non-empty, and either nothing was live or the live session
    * had this id and token. The caller passes the ticket to resumeFromTicket.
    */
   public final synchronized String disableWithTicket(String sessionId, String expectedToken, Function0 clearConsent) throws SyncFailedException {
      Intrinsics.checkNotNullParameter(sessionId, "id");
      Intrinsics.checkNotNullParameter(expectedToken, "token");
      Intrinsics.checkNotNullParameter(clearConsent, "clearConsent");
      this.resumeTicket = null;
      this.stale = true;
      Configuration current = this.state.currentConfiguration();
      this.state.stopWithReason("disabling");
      this.store.write(null);
      // clearConsent is the first operand, so it runs even when the later checks fail.
      if (((Boolean)clearConsent.invoke()).booleanValue() && sessionId.length() != 0 && expectedToken.length() != 0 && (current == null || Intrinsics.areEqual(current.getClientId(), sessionId) && Intrinsics.areEqual(current.getToken(), expectedToken))) {
         String ticket = UUID.randomUUID().toString();
         // Only the token's hash is kept alongside the ticket.
         this.resumeTicket = new ResumeTicket(ticket, sessionId, this.hashToken(expectedToken));
         return ticket;
      } else {
         return null;
      }
   }

   /**
    * Stops the session and clears both the ticket and the stored record; the reason ends up in
    * getStatus.
    */
   public final synchronized void endSession(String reason) throws SyncFailedException {
      Intrinsics.checkNotNullParameter(reason, "reason");
      this.resumeTicket = null;
      this.stale = true;
      this.state.stopWithReason(reason);
      this.store.write(null);
   }

   /**
    * Checks run in the order valid(persistent, url), consent(id, persistent), auth(persistent); a
    * failing check or a null AuthInfo returns null without touching state. The fresh credentials
    * must carry the stored id, role "conductor" and a non-empty token whose hash equals the stored
    * hash. On success the stored session token is reused and the new session number is returned.
    */
   public final synchronized Long restoreSession(Function1 auth, Function2 consent, Function2 valid) {
      Intrinsics.checkNotNullParameter(auth, "auth");
      Intrinsics.checkNotNullParameter(consent, "consent");
      Intrinsics.checkNotNullParameter(valid, "valid");
      StoredSession stored = this.store.read();
      if (stored == null) {
         return null;
      } else if (!((Boolean)valid.invoke(stored.isPersistent(), stored.getUrl())).booleanValue()) {
         return null;
      } else if (!((Boolean)consent.invoke(stored.getId(), stored.isPersistent())).booleanValue()) {
         return null;
      } else {
         AuthInfo info = (AuthInfo)auth.invoke(stored.isPersistent());
         String tokenHash;
         if (info == null) {
            return null;
         } else {
            matched: {
               if (Intrinsics.areEqual(info.getId(), stored.getId()) && Intrinsics.areEqual(info.getRole(), "conductor") && info.getToken().length() != 0) {
                  tokenHash = this.hashToken(info.getToken());
                  if (Intrinsics.areEqual(tokenHash, stored.getTokenHash())) {
                     break matched;
                  }
               }

               return null;
            }

            // Reusing the stored token lets a caller that held it keep matching the live-session
            // check in resumeSession.
            this.sessionToken = stored.getSessionToken();
            return this.state.startSession(stored.getId(), info.getToken(), stored.getUrl(), stored.isPersistent());
         }
      }
   }

   /**
    * Gives the token only for the live session number; a stopped or different number gets null.
    */
   public final synchronized String getSessionToken(long number) {
      return this.state.findConfiguration(number) != null ? this.sessionToken : null;
   }

   /**
    * The ticket text, id and token hash must match what disableWithTicket recorded, with no live
    * session and no hold; otherwise IllegalStateException is thrown and the ticket is kept. On
    * success the ticket is dropped before saveConsent runs, so it cannot be used twice, and
    * replaceSession returns the new number.
    */
   public final synchronized long resumeFromTicket(String ticket, String sessionId, String expectedToken, String url, boolean persistent, Function0 saveConsent) throws SyncFailedException {
      Intrinsics.checkNotNullParameter(ticket, "ticket");
      Intrinsics.checkNotNullParameter(sessionId, "id");
      Intrinsics.checkNotNullParameter(expectedToken, "token");
      Intrinsics.checkNotNullParameter(url, "url");
      Intrinsics.checkNotNullParameter(saveConsent, "saveConsent");
      ResumeTicket pending = this.resumeTicket;
      if (pending != null && Intrinsics.areEqual(pending.getTicket(), ticket) && Intrinsics.areEqual(pending.getSessionId(), sessionId) && Intrinsics.areEqual(pending.getTokenHash(), this.hashToken(expectedToken)) && this.state.currentConfiguration() == null && this.holdCount == 0) {
         this.resumeTicket = null;
         saveConsent.invoke();
         return this.replaceSession(sessionId, expectedToken, url, persistent);
      } else {
         throw new IllegalStateException("Check failed.");
      }
   }

   /**
    * Reconciles the caller's id and token with the live session. With no live session the result
    * is true. With the same id and a non-empty token the result is true, and a changed token
    * replaces the live one. Any other pair stops the session with "session_changed", clears the
    * store and returns false.
    */
   public final synchronized boolean validateSession(String sessionId, String expectedToken) throws SyncFailedException {
      Intrinsics.checkNotNullParameter(sessionId, "id");
      Intrinsics.checkNotNullParameter(expectedToken, "token");
      ResumeTicket pending = this.resumeTicket;
      // A ticket recorded for a different id or token is discarded; a matching one survives.
      if (pending != null && (!Intrinsics.areEqual(pending.getSessionId(), sessionId) || !Intrinsics.areEqual(pending.getTokenHash(), this.hashToken(expectedToken)))) {
         this.resumeTicket = null;
      }

      Configuration current = this.state.currentConfiguration();
      if (current == null) {
         return true;
      } else if (Intrinsics.areEqual(current.getClientId(), sessionId) && expectedToken.length() != 0) {
         if (Intrinsics.areEqual(current.getToken(), expectedToken)) {
            return true;
         } else {
            this.state.updateToken(sessionId, expectedToken);
            // During a hold the store stays cleared as pauseSession left it; the last releaseHold
            // writes the record.
            if (this.holdCount > 0) {
               return true;
            } else {
               try {
                  this.store.write(new StoredSession(sessionId, current.getUrl(), current.isPersistent(), this.hashToken(expectedToken), this.sessionToken));
               } catch (Exception e) {
                  // A failed write stops the session so it does not keep running with no record,
                  // then rethrows.
                  this.state.stopWithReason("storage");
                  throw e;
               }

               return true;
            }
         }
      } else {
         this.state.stopWithReason("session_changed");
         this.store.write(null);
         return false;
      }
   }

   /**
    * Must pair with pauseSession; with no hold it throws. On the last release with a live session,
    * a matching id and a non-empty token, the record that pauseSession cleared is rewritten with
    * that token. A mismatch stops the session with "session_changed" and writes nothing.
    */
   public final synchronized void releaseHold(String sessionId, String expectedToken) throws SyncFailedException {
      Intrinsics.checkNotNullParameter(sessionId, "id");
      Intrinsics.checkNotNullParameter(expectedToken, "token");
      if (this.holdCount <= 0) {
         throw new IllegalStateException("Check failed.");
      } else {
         --this.holdCount;
         Configuration current = this.state.currentConfiguration();
         // The count is already decremented; with no live session the store stays cleared.
         if (current == null) {
            return;
         } else {
            if (Intrinsics.areEqual(current.getClientId(), sessionId) && expectedToken.length() != 0) {
               this.state.updateToken(sessionId, expectedToken);
               if (this.holdCount == 0) {
                  try {
                     this.store.write(new StoredSession(sessionId, current.getUrl(), current.isPersistent(), this.hashToken(expectedToken), this.sessionToken));
                  } catch (Exception e) {
                     this.state.stopWithReason("storage");
                     throw e;
                  }
               }

            } else {
               this.state.stopWithReason("session_changed");
            }
         }
      }
   }

   // SHA-256 of the token as lowercase hex
   public final String hashToken(String token) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         byte[] hash = digest.digest(token.getBytes(Charsets.UTF_8));
         // Empty separator, prefix and postfix with no limit (-1) join two hex digits per byte, so
         // a 32-byte digest gives 64 characters.
         return ArraysKt.joinToString(hash, "", "", "", -1, "...", HexByteFormatter.INSTANCE);
      } catch (Throwable thrown) {
         // Checked failures from getInstance propagate unchanged without being wrapped.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable, checked ones included, without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Value holder recorded by disableWithTicket; equals and hashCode cover all three fields.
    */
   public static final class ResumeTicket {
      public final String ticket;
      public final String sessionId;
      public final String tokenHash;

      public ResumeTicket(String ticket, String id, String tokenHash) {
         Intrinsics.checkNotNullParameter(ticket, "ticket");
         Intrinsics.checkNotNullParameter(id, "id");
         Intrinsics.checkNotNullParameter(tokenHash, "tokenHash");
         this.ticket = ticket;
         this.sessionId = id;
         this.tokenHash = tokenHash;
      }

      public final String getTicket() {
         return this.ticket;
      }

      public final String getSessionId() {
         return this.sessionId;
      }

      public final String getTokenHash() {
         return this.tokenHash;
      }

      @Override
      public String toString() {
         return "ResumeTicket(ticket=" + this.ticket + ", id=" + this.sessionId + ", tokenHash=" + this.tokenHash + ")";
      }

      @Override
      public int hashCode() {
         return (this.ticket.hashCode() * 31 + this.sessionId.hashCode()) * 31 + this.tokenHash.hashCode();
      }

      @Override
      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof ResumeTicket)) {
            return false;
         } else {
            ResumeTicket that = (ResumeTicket)other;
            if (!Intrinsics.areEqual(this.ticket, that.ticket)) {
               return false;
            } else if (!Intrinsics.areEqual(this.sessionId, that.sessionId)) {
               return false;
            } else {
               return Intrinsics.areEqual(this.tokenHash, that.tokenHash);
            }
         }
      }
   }
}
