/*
 * Gives reporter setup four stateless outcomes, each a final class whose shared object is built in
 * its static initializer and published as INSTANCE. Equality is by class, not identity, so any
 * instance of a variant equals INSTANCE, and hashCode returns a fixed constant per variant. No
 * method here decides which outcome applies: implementations return one, and callers branch on its
 * type.
 */
package com.obnetor.xfdm.core.observability;

/**
 * Mirrors InitResult's four outcomes but as distinct types: an InitResult.Failed never equals
 * ReporterInitResult.Failed.
 */
public abstract interface ReporterInitResult {
    final class AlreadyInitialized implements ReporterInitResult {
        public static final AlreadyInitialized INSTANCE;

        static {
            AlreadyInitialized alreadyInitialized = new AlreadyInitialized();
            INSTANCE = alreadyInitialized;
        }

        /**
         * The identity test is only a shortcut; the instanceof test alone decides, so a separately
         * constructed AlreadyInitialized still equals INSTANCE.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof AlreadyInitialized)) {
                return false;
            }
            return true;
        }

        /**
         * A constant hash keeps all equal instances in the same bucket, as the equals contract
         * requires.
         */
        @Override
        public int hashCode() {
            return -618681940;
        }

        /**
         * Returns the bare name without an outer-type prefix, so this text alone cannot tell it
         * apart from InitResult.AlreadyInitialized in logs.
         */
        @Override
        public String toString() {
            return "AlreadyInitialized";
        }
    }
    final class Failed implements ReporterInitResult {
        public static final Failed INSTANCE;

        static {
            Failed failed = new Failed();
            INSTANCE = failed;
        }

        @Override
        public boolean equals(Object o) {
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
            return 1293336205;
        }

        @Override
        public String toString() {
            return "Failed";
        }
    }

    final class Initialized implements ReporterInitResult {
        public static final Initialized INSTANCE;

        static {
            Initialized initialized = new Initialized();
            INSTANCE = initialized;
        }

        @Override
        public boolean equals(Object o) {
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
            return -736399740;
        }

        @Override
        public String toString() {
            return "Initialized";
        }
    }

    final class NotConfigured implements ReporterInitResult {
        public static final NotConfigured INSTANCE;

        static {
            NotConfigured notConfigured = new NotConfigured();
            INSTANCE = notConfigured;
        }

        @Override
        public boolean equals(Object o) {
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
            return 278917409;
        }

        @Override
        public String toString() {
            return "NotConfigured";
        }
    }
}
