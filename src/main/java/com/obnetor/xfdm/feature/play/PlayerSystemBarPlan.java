/*
 * Immutable value holding two flags for the player: whether to hide the system bars and whether to
 * use transient bars. Equality, hashing and the text form all read both fields, so two plans with
 * the same flags compare equal and hash alike.
 */
package com.obnetor.xfdm.feature.play;

public final class PlayerSystemBarPlan {
    public final boolean hideSystemBars;
    public final boolean useTransientBars;

    public PlayerSystemBarPlan(boolean hideSystemBars, boolean useTransientBars) {
        this.hideSystemBars = hideSystemBars;
        this.useTransientBars = useTransientBars;
    }

    public final boolean getHideSystemBars() {
        return this.hideSystemBars;
    }

    public final boolean getUseTransientBars() {
        return this.useTransientBars;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PlayerSystemBarPlan)) return false;
        PlayerSystemBarPlan other = (PlayerSystemBarPlan) obj;
        if (this.hideSystemBars != other.hideSystemBars) return false;
        return this.useTransientBars == other.useTransientBars;
    }

    @Override
    public int hashCode() {
        // Seeds with the first flag's hash, then multiplies by 31 and adds the second.
        // Boolean.hashCode gives 1231 for true and 1237 for false, so (true, false) gives
        // 1231*31+1237 = 39398.
        int result = Boolean.hashCode(this.hideSystemBars);
        return (result * 31) + Boolean.hashCode(this.useTransientBars);
    }

    @Override
    public String toString() {
        return "PlayerSystemBarPlan(hideSystemBars=" + this.hideSystemBars
                + ", useTransientBars=" + this.useTransientBars + ")";
    }
}
