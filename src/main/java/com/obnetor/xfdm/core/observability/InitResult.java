/*
 * Represents the result of an initialization attempt as four stateless variant classes,
 * AlreadyInitialized, Failed, Initialized and NotConfigured, nested in one marker interface. Each
 * variant builds an object in its static initializer and publishes it as INSTANCE for reuse.
 * Equality is decided by class alone, so callers may test a result with equals, instanceof or a
 * type switch, while == only holds against INSTANCE itself.
 */
package com.obnetor.xfdm.core.observability;

public abstract interface InitResult {
    final class AlreadyInitialized implements InitResult {
        public static final AlreadyInitialized INSTANCE;

        static {
            AlreadyInitialized alreadyInitialized = new AlreadyInitialized();
            INSTANCE = alreadyInitialized;
        }

        /**
         * Any object of this class equals any other, so a second instance built through the public
         * implicit constructor still equals INSTANCE; the identity check only saves the instanceof
         * test.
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
         * Returns a fixed constant; since all instances are equal, one hash for the class keeps
         * hashCode consistent with equals in hash sets and maps.
         */
        @Override
        public int hashCode() {
            return 1456480804;
        }

        /**
         * Yields only the simple name, the same text that ReporterInitResult.AlreadyInitialized
         * prints.
         */
        @Override
        public String toString() {
            return "AlreadyInitialized";
        }
    }
    final class Failed implements InitResult {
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
            return -2028066043;
        }

        @Override
        public String toString() {
            return "Failed";
        }
    }

    final class Initialized implements InitResult {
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
            return -560132852;
        }

        @Override
        public String toString() {
            return "Initialized";
        }
    }

    final class NotConfigured implements InitResult {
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
            return -2127295063;
        }

        @Override
        public String toString() {
            return "NotConfigured";
        }
    }
}
