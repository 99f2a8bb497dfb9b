/*
 * Models commands for the player: Play, Pause at a position, Seek to a position, SetSpeed with a
 * float, and a parameterless SpeedBoost. Positions are milliseconds held as long, and Play and
 * SpeedBoost are shared stateless instances with equality by type. Unlike PlaybackIntent.Pause,
 * this Pause carries the position to pause at, so two pauses at different positions are different
 * commands.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether;

public interface PlayerCommand {
    public static final class Pause implements PlayerCommand {
        /**
         * Position in milliseconds at which to pause; two Pause commands are equal only when this
         * matches exactly.
         */
        public final long positionMs;

        public Pause(long j) {
            this.positionMs = j;
        }

        public final long getPositionMs() {
            return this.positionMs;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof Pause) {
                return this.positionMs == ((Pause) obj).positionMs;
            }
            return false;
        }

        public int hashCode() {
            return Long.hashCode(this.positionMs);
        }

        public String toString() {
            return "Pause(positionMs=" + this.positionMs + ')';
        }
    }

    public static final class Play implements PlayerCommand {
        /**
         * Shared instance; equality is by type, so every Play command is interchangeable.
         */
        public static final Play INSTANCE = new Play();

        public boolean equals(Object obj) {
            return this == obj || (obj instanceof Play);
        }

        public int hashCode() {
            return 618161663;
        }

        public String toString() {
            return "Play";
        }
    }

    public static final class Seek implements PlayerCommand {
        /**
         * Target position in milliseconds, compared exactly in equals; Seek(5000) equals
         * Seek(5000) but not Seek(5001).
         */
        public final long positionMs;

        public Seek(long j) {
            this.positionMs = j;
        }

        public final long getPositionMs() {
            return this.positionMs;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof Seek) {
                return this.positionMs == ((Seek) obj).positionMs;
            }
            return false;
        }

        public int hashCode() {
            return Long.hashCode(this.positionMs);
        }

        public String toString() {
            return "Seek(positionMs=" + this.positionMs + ')';
        }
    }

    public static final class SetSpeed implements PlayerCommand {
        /**
         * Stored as given; equals uses Float.compare, so NaN matches NaN and 0.0f does not match
         * -0.0f.
         */
        public final float speed;

        public SetSpeed(float f) {
            this.speed = f;
        }

        public final float getSpeed() {
            return this.speed;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof SetSpeed) {
                return Float.compare(this.speed, ((SetSpeed) obj).speed) == 0;
            }
            return false;
        }

        public int hashCode() {
            return Float.hashCode(this.speed);
        }

        public String toString() {
            return "SetSpeed(speed=" + this.speed + ')';
        }
    }

    public static final class SpeedBoost implements PlayerCommand {
        /**
         * Parameterless, unlike SetSpeed; equality is by type, and hashCode is one fixed constant
         * for all instances.
         */
        public static final SpeedBoost INSTANCE = new SpeedBoost();

        public boolean equals(Object obj) {
            return this == obj || (obj instanceof SpeedBoost);
        }

        public int hashCode() {
            return 58629671;
        }

        public String toString() {
            return "SpeedBoost";
        }
    }
}
