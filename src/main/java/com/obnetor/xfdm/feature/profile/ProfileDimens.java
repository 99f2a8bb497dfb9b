/*
 * Profile screen dimensions in dp, each read or derived from SpacingTokens.INSTANCE once, when the
 * class initializes. Later changes to the tokens do not reach these fields. Several fields simply
 * reuse a token, and the rest combine tokens with sums or multiples. The getters return the static
 * fields through the single instance.
 */
package com.obnetor.xfdm.feature.profile;

import androidx.compose.ui.unit.Dp;

import theme.SpacingTokens;

public final class ProfileDimens {
    /**
     * The only instance, because the constructor is private. Its getters read the static fields
     * and hold no state of their own.
     */
    public static final ProfileDimens instance = new ProfileDimens();

    public static final float smallSpacing = SpacingTokens.INSTANCE.getSmallSpacing();

    public static final float mediumSpacing = SpacingTokens.INSTANCE.getMediumSpacing();

    public static final float largeSpacing = SpacingTokens.INSTANCE.getLargeSpacing();

    public static final float extraSpacing = SpacingTokens.INSTANCE.getExtraSpacing();

    /**
     * Sum of the small spacing and the inset, wrapped as a Dp. A small spacing of 8 and an inset
     * of 4 give 12. paddedGap at 301 uses the same formula, so it always equals this value.
     */
    public static final float paddedSpacing =
            Dp.constructor_impl(SpacingTokens.INSTANCE.getSmallSpacing() + SpacingTokens.INSTANCE.getInset());

    /**
     * Twice the small spacing, so a small spacing of 8 gives 16.
     */
    public static final float doubleSpacing =
            Dp.constructor_impl(SpacingTokens.INSTANCE.getSmallSpacing() * 2);

    /**
     * Two grid units, so a grid unit of 4 gives 8.
     */
    public static final float doubledGap =
            Dp.constructor_impl(SpacingTokens.INSTANCE.getGridUnit() * 2);

    /**
     * Extra spacing plus the section inset.
     */
    public static final float combinedGap =
            Dp.constructor_impl(SpacingTokens.INSTANCE.getExtraSpacing() + SpacingTokens.INSTANCE.getSectionInset());

    /**
     * baseGap, sectionGap and extraSpacing all hold the extra-spacing token. minGap holds the
     * small spacing, and tinyGap holds the large spacing.
     */
    public static final float baseGap = SpacingTokens.INSTANCE.getExtraSpacing();

    public static final float minGap = SpacingTokens.INSTANCE.getSmallSpacing();

    public static final float paddedGap =
            Dp.constructor_impl(SpacingTokens.INSTANCE.getSmallSpacing() + SpacingTokens.INSTANCE.getInset());

    /**
     * Half the control height in float division, so a control height of 48 gives 24 and an odd 45
     * gives 22.5.
     */
    public static final float halfHeight =
            Dp.constructor_impl(SpacingTokens.INSTANCE.getControlHeight() / 2);

    /**
     * fullHeight and buttonHeight both hold the control height token.
     */
    public static final float fullHeight = SpacingTokens.INSTANCE.getControlHeight();

    /**
     * Twelve grid units, so a grid unit of 4 gives 48. smallHeight at 312 is four units, which
     * gives 16.
     */
    public static final float largeHeight =
            Dp.constructor_impl(SpacingTokens.INSTANCE.getGridUnit() * 12);

    public static final float smallHeight =
            Dp.constructor_impl(SpacingTokens.INSTANCE.getGridUnit() * 4);

    public static final float tinyGap = SpacingTokens.INSTANCE.getLargeSpacing();

    public static final float sectionGap = SpacingTokens.INSTANCE.getExtraSpacing();

    public static final float cornerRadius = SpacingTokens.INSTANCE.getCornerRadius();

    public static final float buttonHeight = SpacingTokens.INSTANCE.getControlHeight();

    /**
     * Private so that instance stays the only object of this class.
     */
    private ProfileDimens() {
    }

    public final float getButtonHeight() {
        return buttonHeight;
    }

    public final float getSmallHeight() {
        return smallHeight;
    }

    public final float getLargeHeight() {
        return largeHeight;
    }

    public final float getSmallSpacing() {
        return smallSpacing;
    }

    public final float getMinGap() {
        return minGap;
    }

    public final float getPaddedGap() {
        return paddedGap;
    }

    public final float getDoubledGap() {
        return doubledGap;
    }

    public final float getDoubleSpacing() {
        return doubleSpacing;
    }

    public final float getLargeSpacing() {
        return largeSpacing;
    }

    public final float getMediumSpacing() {
        return mediumSpacing;
    }

    public final float getPaddedSpacing() {
        return paddedSpacing;
    }

    public final float getExtraSpacing() {
        return extraSpacing;
    }

    public final float getTinyGap() {
        return tinyGap;
    }

    public final float getHalfHeight() {
        return halfHeight;
    }

    public final float getFullHeight() {
        return fullHeight;
    }

    public final float getSectionGap() {
        return sectionGap;
    }

    public final float getBaseGap() {
        return baseGap;
    }

    public final float getCombinedGap() {
        return combinedGap;
    }

    public final float getCornerRadius() {
        return cornerRadius;
    }
}
