/*
 * Holds a process-wide mutable flag that starts false.
 */
package ui.font;

public abstract class FontFeatureToggle {
    public static boolean enabled;

    public static boolean getEnabled() {
        return enabled;
    }
}
