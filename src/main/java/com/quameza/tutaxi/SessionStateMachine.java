/*
 * Tracks at most one live session Configuration, an increasing session number, a state string with
 * a stop reason, and at most one pending cancel callback; each method of the outer class is
 * synchronized on the instance. startSession issues the next number and sets "starting",
 * markRunning sets "running", and stopSession or stopWithReason set "stopped" with a reason.
 * Callers name sessions by number, and findConfiguration returns null for any number except the
 * live one, so calls for an earlier session change nothing. When a session starts, stops or
 * changes token, the pending cancel is invoked and dropped.
 */
package com.quameza.tutaxi;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class SessionStateMachine {
   /**
    * Last number issued. It starts at 0, so the first session gets 1, and it is never reset, so
    * isSession stays true for the last number after a stop.
    */
   public long sessionCounter;
   public Configuration configuration;
   /**
    * Holds "stopped", "starting" or "running". reason is null while a session is live and names
    * the cause after a stop.
    */
   public String state = "stopped";
   public String reason = "not_running";
   /**
    * Invoked and dropped when it is replaced or when the session starts, stops or changes token;
    * removeCancel drops it without invoking it.
    */
   public Function0 pendingCancel;

   /**
    * Cancels pending work without touching the configuration or the state.
    */
   public final synchronized void clearPendingCancel() {
      Function0 cancel = this.pendingCancel;
      if (cancel != null) {
         cancel.invoke();
      }

      this.pendingCancel = null;
   }

   /**
    * Any previous configuration is overwritten rather than stopped, and its number stops matching
    * findConfiguration. Example: with the counter at 3 this returns 4 and sets the state to
    * "starting".
    */
   public final synchronized long startSession(String id, String token, String url, boolean persistent) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(token, "token");
      Intrinsics.checkNotNullParameter(url, "url");
      Function0 cancel = this.pendingCancel;
      if (cancel != null) {
         cancel.invoke();
      }

      this.pendingCancel = null;
      ++this.sessionCounter;
      this.configuration = new Configuration(this.sessionCounter, id, token, url, persistent);
      this.state = "starting";
      this.reason = null;
      return this.sessionCounter;
   }

   /**
    * With no live session this still records "stopped" and the reason, so getStatus reports why.
    */
   public final synchronized void stopWithReason(String why) {
      Intrinsics.checkNotNullParameter(why, "why");
      Configuration current = this.configuration;
      if (current != null) {
         this.stopSession(current.getNumber(), why, null);
      } else {
         this.state = "stopped";
         this.reason = why;
      }

   }

   /**
    * Returns false and changes nothing if number is not live or expectedToken is given and
    * differs. The configuration is cleared before the cancel runs, so the callback sees no live
    * session.
    */
   public final synchronized boolean stopSession(long number, String why, String expectedToken) {
      Intrinsics.checkNotNullParameter(why, "why");
      Configuration found = this.findConfiguration(number);
      if (found == null) {
         return false;
      } else {
         if (expectedToken != null && !Intrinsics.areEqual(found.getToken(), expectedToken)) {
            return false;
         } else {
            this.configuration = null;
            this.state = "stopped";
            this.reason = why;
            Function0 cancel = this.pendingCancel;
            if (cancel != null) {
               cancel.invoke();
            }

            this.pendingCancel = null;
            return true;
         }
      }
   }

   /**
    * No live session counts as success. With the same id and a non-empty token, an equal token
    * changes nothing, while a different one replaces the configuration and cancels pending work.
    * Any other pair stops the live session and returns false.
    */
   public final synchronized boolean updateToken(String id, String token) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(token, "token");
      Configuration current = this.configuration;
      if (current == null) {
         return true;
      } else if (Intrinsics.areEqual(current.getClientId(), id) && token.length() != 0) {
         if (!Intrinsics.areEqual(current.getToken(), token)) {
            Function0 cancel = this.pendingCancel;
            if (cancel != null) {
               cancel.invoke();
            }

            this.pendingCancel = null;
            // Number, id, url and persistence are kept and only the token changes.
            this.configuration = current.copy(current.getNumber(), current.getClientId(), token, current.getUrl(), current.isPersistent());
         }

         return true;
      } else {
         this.stopSession(current.getNumber(), "session_changed", null);
         return false;
      }
   }

   public final synchronized Configuration currentConfiguration() {
      return this.configuration;
   }

   /**
    * Only the live number is moved to "running"; the current state is not checked, so repeated
    * calls are harmless.
    */
   public final synchronized boolean markRunning(long number) {
      Configuration found = this.findConfiguration(number);
      if (found == null) {
         return false;
      } else {
         this.state = "running";
         return true;
      }
   }

   /**
    * The comparison is by value and includes the token, so a Configuration captured before
    * updateToken no longer matches. The previous callback is invoked before it is replaced.
    */
   public final synchronized boolean attachCancel(Configuration config, Function0 cancel) {
      Intrinsics.checkNotNullParameter(config, "config");
      Intrinsics.checkNotNullParameter(cancel, "cancel");
      if (!Intrinsics.areEqual(this.configuration, config)) {
         return false;
      } else {
         Function0 previous = this.pendingCancel;
         if (previous != null) {
            previous.invoke();
         }

         this.pendingCancel = cancel;
         return true;
      }
   }

   /**
    * Identity comparison: only the exact registered callback is dropped, and it is not invoked.
    */
   public final synchronized void removeCancel(Function0 cancel) {
      Intrinsics.checkNotNullParameter(cancel, "cancel");
      if (this.pendingCancel == cancel) {
         this.pendingCancel = null;
      }

   }

   public final synchronized boolean isSession(long number) {
      return this.sessionCounter == number;
   }

   public final synchronized Configuration findConfiguration(long number) {
      Configuration current = this.configuration;
      return current != null && current.getNumber() == number ? current : null;
   }

   public final synchronized Status getStatus() {
      return new Status(this.state, this.reason);
   }

   /**
    * Value object for one session; updateToken builds a new instance through copy instead of
    * changing fields. toString hides every field, the token included.
    */
   public static final class Configuration {
      public final long number;
      public final String clientId;
      public final String token;
      public final String url;
      public final boolean persistent;

      public Configuration(long number, String clientId, String token, String url, boolean persistent) {
         Intrinsics.checkNotNullParameter(clientId, "id");
         Intrinsics.checkNotNullParameter(token, "token");
         Intrinsics.checkNotNullParameter(url, "url");
         this.number = number;
         this.clientId = clientId;
         this.token = token;
         this.url = url;
         this.persistent = persistent;
      }

      public final long getNumber() {
         return this.number;
      }

      public final String getClientId() {
         return this.clientId;
      }

      public final boolean isPersistent() {
         return this.persistent;
      }

      public final String getToken() {
         return this.token;
      }

      public final String getUrl() {
         return this.url;
      }

      public final Configuration copy(long number, String clientId, String token, String url, boolean persistent) {
         Intrinsics.checkNotNullParameter(clientId, "id");
         Intrinsics.checkNotNullParameter(token, "token");
         Intrinsics.checkNotNullParameter(url, "url");
         return new Configuration(number, clientId, token, url, persistent);
      }

      public String toString() {
         return "Configuration(redacted)";
      }

      public int hashCode() {
         return (((Long.hashCode(this.number) * 31 + this.clientId.hashCode()) * 31 + this.token.hashCode()) * 31 + this.url.hashCode()) * 31 + Boolean.hashCode(this.persistent);
      }

      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof Configuration)) {
            return false;
         } else {
            Configuration that = (Configuration)other;
            if (this.number != that.number) {
               return false;
            } else if (!Intrinsics.areEqual(this.clientId, that.clientId)) {
               return false;
            } else if (!Intrinsics.areEqual(this.token, that.token)) {
               return false;
            } else if (!Intrinsics.areEqual(this.url, that.url)) {
               return false;
            } else {
               return this.persistent == that.persistent;
            }
         }
      }
   }

   /**
    * Snapshot of state and reason taken under the state machine's lock; reason may be null.
    */
   public static final class Status {
      public final String state;
      public final String reason;

      public Status(String state, String reason) {
         Intrinsics.checkNotNullParameter(state, "state");
         this.state = state;
         this.reason = reason;
      }

      public final String getState() {
         return this.state;
      }

      public final String getReason() {
         return this.reason;
      }

      public String toString() {
         return "Status(state=" + this.state + ", reason=" + this.reason + ")";
      }

      public int hashCode() {
         int stateHash = this.state.hashCode();
         int reasonHash = this.reason == null ? 0 : this.reason.hashCode();
         return stateHash * 31 + reasonHash;
      }

      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (!(other instanceof Status)) {
            return false;
         } else {
            Status that = (Status)other;
            if (!Intrinsics.areEqual(this.state, that.state)) {
               return false;
            } else {
               return Intrinsics.areEqual(this.reason, that.reason);
            }
         }
      }
   }
}
