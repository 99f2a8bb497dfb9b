/*
 * Two singleton outcomes of an update check: already up to date, or an update available after a
 * manual check. Each has equality based only on its type, a fixed hash code and its name as text.
 */
package com.obnetor.appupdate;

public interface UpdateCheckResult {

    public final class AlreadyUpToDate implements UpdateCheckResult {
        public static final AlreadyUpToDate INSTANCE = new AlreadyUpToDate();

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            // instanceof is false for null, so equals(null) returns false, while any
            // AlreadyUpToDate object, not only INSTANCE, compares equal.
            if (!(o instanceof AlreadyUpToDate)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return 1798066532;
        }

        @Override
        public String toString() {
            return "AlreadyUpToDate";
        }
    }

    public final class ManualCheckUpdateAvailable implements UpdateCheckResult {
        public static final ManualCheckUpdateAvailable INSTANCE = new ManualCheckUpdateAvailable();

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            // Follows the same equality rules as AlreadyUpToDate.
            if (!(o instanceof ManualCheckUpdateAvailable)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return 1372933142;
        }

        @Override
        public String toString() {
            return "ManualCheckUpdateAvailable";
        }
    }
}
