/*
 * Describes a player control adjustment as one of five variants: brightness, volume, speed, a
 * seek, or none. Brightness, Volume and Seek always report active, NoneState never does, and Speed
 * reports a mutable flag that starts false. Equality and hashing use only the payload numbers, so
 * two variants of the same kind holding equal numbers are interchangeable as map keys or in state
 * comparisons.
 */
package com.obnetor.xfdm.feature.play;

public interface PlayerControlState {
    boolean isActive();

    public final class Brightness implements PlayerControlState {
        public final float value;
        /**
         * This is fixed at true, so every Brightness reports active whatever its value.
         */
        public final boolean active = true;

        public Brightness(float value) {
            this.value = value;
        }

        public final float getValue() {
            return this.value;
        }

        @Override
        public boolean isActive() {
            return this.active;
        }

        @Override
        public String toString() {
            return "Brightness(value=" + this.value + ")";
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Brightness)) {
                return false;
            }
            Brightness brightness = (Brightness) other;
            // Float.compare makes NaN equal to NaN and tells 0.0f apart from -0.0f, which agrees
            // with Float.hashCode.
            return Float.compare(this.value, brightness.value) == 0;
        }

        @Override
        public int hashCode() {
            return Float.hashCode(this.value);
        }
    }

    public final class Volume implements PlayerControlState {
        public final float value;
        /**
         * This is fixed at true, so every Volume is active, including one with value 0.
         */
        public final boolean active = true;

        public Volume(float value) {
            this.value = value;
        }

        public final float getValue() {
            return this.value;
        }

        @Override
        public boolean isActive() {
            return this.active;
        }

        @Override
        public String toString() {
            return "Volume(value=" + this.value + ")";
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Volume)) {
                return false;
            }
            Volume volume = (Volume) other;
            // Float.compare is used here for the same reason as in Brightness: NaN equals itself
            // and 0.0f differs from -0.0f.
            return Float.compare(this.value, volume.value) == 0;
        }

        @Override
        public int hashCode() {
            return Float.hashCode(this.value);
        }
    }

    public final class Speed implements PlayerControlState {
        /**
         * Unlike the other variants, active is mutable here and starts false. It is left out of
         * equals, hashCode and toString, so two Speed objects with the same speed compare equal
         * whatever their flags.
         */
        public boolean active;
        public final float speed;

        public Speed(float speed) {
            this.speed = speed;
        }

        public final float getSpeed() {
            return this.speed;
        }

        @Override
        public boolean isActive() {
            return this.active;
        }

        @Override
        public String toString() {
            return "Speed(speed=" + this.speed + ")";
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Speed)) {
                return false;
            }
            Speed speed = (Speed) other;
            return Float.compare(this.speed, speed.speed) == 0;
        }

        @Override
        public int hashCode() {
            return Float.hashCode(this.speed);
        }
    }

    public final class Seek implements PlayerControlState {
        public final boolean active = true;
        public final long deltaMs;
        public final long durationMs;
        public final long targetMs;

        /**
         * Arguments come in the order target, delta, duration, which differs from the order the
         * fields are declared in.
         */
        public Seek(long targetMs, long deltaMs, long durationMs) {
            this.targetMs = targetMs;
            this.deltaMs = deltaMs;
            this.durationMs = durationMs;
        }

        public final long getTargetMs() {
            return this.targetMs;
        }

        public final long getDeltaMs() {
            return this.deltaMs;
        }

        public final long getDurationMs() {
            return this.durationMs;
        }

        @Override
        public boolean isActive() {
            return this.active;
        }

        @Override
        public String toString() {
            return "Seek(targetMs=" + this.targetMs + ", deltaMs=" + this.deltaMs + ", durationMs=" + this.durationMs + ")";
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Seek)) {
                return false;
            }
            Seek seek = (Seek) other;
            // All three fields must match, so two seeks to the same target with different deltas
            // are distinct.
            return this.targetMs == seek.targetMs && this.deltaMs == seek.deltaMs && this.durationMs == seek.durationMs;
        }

        @Override
        public int hashCode() {
            // This is the usual multiply-by-31 combination. For (1, 0, 0) it gives ((1 * 31) + 0)
            // * 31 + 0 = 961.
            return (((Long.hashCode(this.targetMs) * 31) + Long.hashCode(this.deltaMs)) * 31) + Long.hashCode(this.durationMs);
        }
    }

    public final class NoneState implements PlayerControlState {
        /**
         * active is a static constant false, so isActive returns false for every NoneState.
         */
        public static final boolean active = false;
        public static final NoneState instance = new NoneState();

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public String toString() {
            return "None";
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // Any NoneState is equal to any other, since the class has no instance fields.
            return other instanceof NoneState;
        }

        @Override
        public int hashCode() {
            // A fixed constant keeps this consistent with class-only equality.
            return 129891664;
        }
    }
}
