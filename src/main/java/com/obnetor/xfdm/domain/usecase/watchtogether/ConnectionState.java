/*
 * Defines a closed set of connection states as value types: four stateless states, each offered as
 * one shared instance, and Closed, which carries a WatchTogetherError that may be null. Equality
 * is by type for the stateless states and by the held error for Closed, so a state change can be
 * detected with equals.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether;

import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError;

public interface ConnectionState {
    public static final class Closed implements ConnectionState {
        /**
         * May be null, as hashCode allows; a Closed with no error equals any other Closed with no
         * error.
         */
        public final WatchTogetherError error;

        public Closed(WatchTogetherError watchTogetherError) {
            this.error = watchTogetherError;
        }

        public final WatchTogetherError getError() {
            return this.error;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof Closed) {
                // Errors are compared by reference, not with equals, so two Closed values match
                // only when they hold the same error instance or both hold null.
                return this.error == ((Closed) obj).error;
            }
            return false;
        }

        public int hashCode() {
            WatchTogetherError watchTogetherError = this.error;
            // A null error hashes to 0, which keeps hashCode consistent with equals for the
            // error-free Closed.
            if (watchTogetherError == null) {
                return 0;
            }
            return watchTogetherError.hashCode();
        }

        public String toString() {
            return "Closed(error=" + this.error + ')';
        }
    }

    public static final class Connecting implements ConnectionState {
        /**
         * Shared instance; equals also accepts any other Connecting object, so callers need not
         * rely on identity.
         */
        public static final Connecting INSTANCE = new Connecting();

        public boolean equals(Object obj) {
            return this == obj || (obj instanceof Connecting);
        }

        public int hashCode() {
            // A fixed constant, so every Connecting hashes alike, matching its type-only equals.
            return 1821726226;
        }

        public String toString() {
            return "Connecting";
        }
    }

    public static final class Idle implements ConnectionState {
        public static final Idle INSTANCE = new Idle();

        public boolean equals(Object obj) {
            return this == obj || (obj instanceof Idle);
        }

        public int hashCode() {
            return -521854290;
        }

        public String toString() {
            return "Idle";
        }
    }

    public static final class Live implements ConnectionState {
        public static final Live INSTANCE = new Live();

        public boolean equals(Object obj) {
            return this == obj || (obj instanceof Live);
        }

        public int hashCode() {
            return -521759802;
        }

        public String toString() {
            return "Live";
        }
    }

    public static final class Reconnecting implements ConnectionState {
        public static final Reconnecting INSTANCE = new Reconnecting();

        public boolean equals(Object obj) {
            return this == obj || (obj instanceof Reconnecting);
        }

        public int hashCode() {
            return 655561221;
        }

        public String toString() {
            return "Reconnecting";
        }
    }
}
