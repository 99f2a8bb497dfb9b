/*
 * Models requested playback actions: Play and Pause as shared stateless instances, HardSeek to a
 * position in milliseconds, and SetRate with a float rate. Each carrying variant bases equals and
 * hashCode on its single value, so two intents with the same payload compare equal.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether;

public interface PlaybackIntent {
    public static final class HardSeek implements PlaybackIntent {
        /**
         * Position in milliseconds, compared exactly, so HardSeek(1000) and HardSeek(1001) are
         * distinct.
         */
        public final long positionMs;

        public HardSeek(long j) {
            this.positionMs = j;
        }

        public final long getPositionMs() {
            return this.positionMs;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof HardSeek) {
                return this.positionMs == ((HardSeek) obj).positionMs;
            }
            return false;
        }

        public int hashCode() {
            return Long.hashCode(this.positionMs);
        }

        public String toString() {
            return "HardSeek(positionMs=" + this.positionMs + ')';
        }
    }

    public static final class Pause implements PlaybackIntent {
        /**
         * Single shared instance; equals accepts any Pause, so a newly built one also matches.
         */
        public static final Pause INSTANCE = new Pause();

        public boolean equals(Object obj) {
            return this == obj || (obj instanceof Pause);
        }

        public int hashCode() {
            return 1570278396;
        }

        public String toString() {
            return "Pause";
        }
    }

    public static final class Play implements PlaybackIntent {
        public static final Play INSTANCE = new Play();

        public boolean equals(Object obj) {
            return this == obj || (obj instanceof Play);
        }

        public int hashCode() {
            return -1611903890;
        }

        public String toString() {
            return "Play";
        }
    }

    public static final class SetRate implements PlaybackIntent {
        public final float rate;

        public SetRate(float f) {
            this.rate = f;
        }

        public final float getRate() {
            return this.rate;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof SetRate) {
                // Float.compare is used instead of ==, so NaN equals NaN and 0.0f differs from
                // -0.0f, which agrees with Float.hashCode below.
                return Float.compare(this.rate, ((SetRate) obj).rate) == 0;
            }
            return false;
        }

        public int hashCode() {
            return Float.hashCode(this.rate);
        }

        public String toString() {
            return "SetRate(rate=" + this.rate + ')';
        }
    }
}
