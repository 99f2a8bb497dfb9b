package sidesheet;

public abstract class VelocityUtils {

    public static boolean isAbsGreater(float xVelocity, float yVelocity) {
        // Strict comparison, so equal magnitudes are not treated as horizontal.
        return Math.abs(xVelocity) > Math.abs(yVelocity);
    }
}
