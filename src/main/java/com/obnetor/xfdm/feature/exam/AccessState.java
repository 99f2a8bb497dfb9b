/*
 * Three field-less access states, Allowed, Blocked and Checking, implement one marker interface
 * that declares no methods, and each exposes a shared instance. Equality is by class alone, and
 * hashCode is a fixed constant per class, so a newly built instance equals the shared one.
 */
package com.obnetor.xfdm.feature.exam;

public interface AccessState {
    public final class Allowed implements AccessState {
        public static final Allowed instance = new Allowed();

        @Override
        public String toString() {
            return "Allowed";
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // Any other Allowed object counts as equal, because the class holds no fields to
            // compare.
            return other instanceof Allowed;
        }

        @Override
        public int hashCode() {
            // A fixed value keeps this consistent with equals, since every Allowed hashes alike.
            return -1769129506;
        }
    }

    public final class Blocked implements AccessState {
        public static final Blocked instance = new Blocked();

        @Override
        public String toString() {
            return "Blocked";
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            return other instanceof Blocked;
        }

        @Override
        public int hashCode() {
            // Blocked and Checking use distinct constants, so the three states rarely collide in
            // hashed collections.
            return -879224286;
        }
    }

    public final class Checking implements AccessState {
        public static final Checking instance = new Checking();

        @Override
        public String toString() {
            return "Checking";
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            return other instanceof Checking;
        }

        @Override
        public int hashCode() {
            return 715326564;
        }
    }
}
