/*
 * Classifies how far a playback position can be relied on: Trusted and Untrusted each carry an
 * uncertainty in milliseconds, and Unknown carries nothing and is a shared instance. Because they
 * are separate types, a Trusted and an Untrusted with the same uncertainty never compare equal.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether;

public interface PositionTrust {
    public static final class Trusted implements PositionTrust {
        /**
         * No getter is provided, so the public field is read directly; equals compares it exactly,
         * so Trusted(200) equals Trusted(200).
         */
        public final long uncertaintyMs;

        public Trusted(long j) {
            this.uncertaintyMs = j;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof Trusted) {
                return this.uncertaintyMs == ((Trusted) obj).uncertaintyMs;
            }
            return false;
        }

        public int hashCode() {
            return Long.hashCode(this.uncertaintyMs);
        }

        public String toString() {
            return "Trusted(uncertaintyMs=" + this.uncertaintyMs + ')';
        }
    }

    public static final class Unknown implements PositionTrust {
        /**
         * Shared instance; equals accepts any Unknown by type, and hashCode is a fixed constant.
         */
        public static final Unknown INSTANCE = new Unknown();

        public boolean equals(Object obj) {
            return this == obj || (obj instanceof Unknown);
        }

        public int hashCode() {
            return -233376423;
        }

        public String toString() {
            return "Unknown";
        }
    }

    public static final class Untrusted implements PositionTrust {
        /**
         * Same layout as Trusted, but the separate type keeps Untrusted(200) unequal to
         * Trusted(200).
         */
        public final long uncertaintyMs;

        public Untrusted(long j) {
            this.uncertaintyMs = j;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof Untrusted) {
                return this.uncertaintyMs == ((Untrusted) obj).uncertaintyMs;
            }
            return false;
        }

        public int hashCode() {
            return Long.hashCode(this.uncertaintyMs);
        }

        public String toString() {
            return "Untrusted(uncertaintyMs=" + this.uncertaintyMs + ')';
        }
    }
}
