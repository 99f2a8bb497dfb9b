/*
 * Models privacy consent as five singleton states: AwaitingPrivacy, Failed, Initialized,
 * NotConfigured and Rejected. Each state has an INSTANCE, equality based only on its type, a fixed
 * hash code and its bare name as text.
 */
package com.obnetor.appupdate;

public interface PrivacyConsentState {

    public final class AwaitingPrivacy implements PrivacyConsentState {
        public static final AwaitingPrivacy INSTANCE = new AwaitingPrivacy();

        @Override
        public boolean equals(final Object o) {
            // The identity check is only a shortcut; the result matches the instanceof test.
            if (this == o) {
                return true;
            }
            // instanceof is false for null, so equals(null) returns false. Any other
            // AwaitingPrivacy object, even one that is not INSTANCE, compares equal.
            if (!(o instanceof AwaitingPrivacy)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // A constant hash keeps the equals contract, because all equal instances share one
            // value.
            return 1726239586;
        }

        @Override
        public String toString() {
            return "AwaitingPrivacy";
        }
    }

    public final class Failed implements PrivacyConsentState {
        public static final Failed INSTANCE = new Failed();

        /**
         * Uses the same type-only equality as AwaitingPrivacy.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Failed)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return 130638135;
        }

        @Override
        public String toString() {
            return "Failed";
        }
    }

    public final class Initialized implements PrivacyConsentState {
        public static final Initialized INSTANCE = new Initialized();

        /**
         * Uses the same type-only equality as AwaitingPrivacy.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Initialized)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return -1948916198;
        }

        @Override
        public String toString() {
            return "Initialized";
        }
    }

    public final class NotConfigured implements PrivacyConsentState {
        public static final NotConfigured INSTANCE = new NotConfigured();

        /**
         * Uses the same type-only equality as AwaitingPrivacy.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof NotConfigured)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return -1013261513;
        }

        @Override
        public String toString() {
            return "NotConfigured";
        }
    }

    public final class Rejected implements PrivacyConsentState {
        public static final Rejected INSTANCE = new Rejected();

        /**
         * Uses the same type-only equality as AwaitingPrivacy.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Rejected)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return -294745352;
        }

        @Override
        public String toString() {
            return "Rejected";
        }
    }
}
