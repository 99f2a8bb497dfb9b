/*
 * Four possible outcomes of analytics initialization, each a field-less singleton reached through
 * its static instance field. Because the classes carry no state, equals matches any object of the
 * same class and hashCode returns a fixed constant. A caller can therefore compare with equals
 * against the shared instance, or test by type, and get the same answer either way.
 */
package com.obnetor.xfdm.core.analytics;

public interface InitResult {
  /** Initialization completed successfully. */
  final class Initialized implements InitResult {
    /**
     * Shared instance; other instances can still be created, but they compare equal to this one.
     */
    public static final Initialized instance = new Initialized();

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      // The instanceof test also makes equals return false for null.
      return other instanceof Initialized;
    }

    @Override
    public int hashCode() {
      // A constant hash agrees with equals, since all instances of this class are equal.
      return -1400944201;
    }

    @Override
    public String toString() {
      return "Initialized";
    }
  }

  /** Analytics is not configured. */
  final class NotConfigured implements InitResult {
    public static final NotConfigured instance = new NotConfigured();

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      return other instanceof NotConfigured;
    }

    @Override
    public int hashCode() {
      return 1601817492;
    }

    @Override
    public String toString() {
      return "NotConfigured";
    }
  }

  /** Initialization had already been done. */
  final class AlreadyInitialized implements InitResult {
    public static final AlreadyInitialized instance = new AlreadyInitialized();

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      return other instanceof AlreadyInitialized;
    }

    @Override
    public int hashCode() {
      return -1331994855;
    }

    @Override
    public String toString() {
      return "AlreadyInitialized";
    }
  }

  /** Initialization was attempted but failed. */
  final class Failed implements InitResult {
    public static final Failed instance = new Failed();

    @Override
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      return other instanceof Failed;
    }

    @Override
    public int hashCode() {
      return -1613926534;
    }

    @Override
    public String toString() {
      return "Failed";
    }
  }
}
