package com.obnetor.appupdate;

public interface ManualCheckResult {
  final class ManualCheckOptionalAvailable implements ManualCheckResult {
    public static final ManualCheckOptionalAvailable INSTANCE = new ManualCheckOptionalAvailable();

    /**
     * A stateless singleton: any instance of this class equals INSTANCE, even a newly built one.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      } else {
        return !(o instanceof ManualCheckOptionalAvailable) ? false : true;
      }
    }

    @Override
    public int hashCode() {
      // A fixed hash stays consistent with equals, since all instances compare equal.
      return -427207653;
    }

    @Override
    public String toString() {
      return "ManualCheckOptionalAvailable";
    }
  }

  final class ManualCheckUpToDate implements ManualCheckResult {
    public static final ManualCheckUpToDate INSTANCE = new ManualCheckUpToDate();

    /**
     * Matches by type alone, like ManualCheckOptionalAvailable, with its own fixed hash.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      } else {
        return !(o instanceof ManualCheckUpToDate) ? false : true;
      }
    }

    @Override
    public int hashCode() {
      return 611801650;
    }

    @Override
    public String toString() {
      return "ManualCheckUpToDate";
    }
  }
}
