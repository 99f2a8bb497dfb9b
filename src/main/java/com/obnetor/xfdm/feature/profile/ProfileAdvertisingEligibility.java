package com.obnetor.xfdm.feature.profile;

import dravovex.AdAccessState;

public abstract class ProfileAdvertisingEligibility {
    public static final boolean canShowAdvertising(AdAccessState accessState) {
        return isAdEligible(accessState);
    }

    public static final boolean canShowAdvertisingWithFlag(AdAccessState accessState,
                                                           boolean disableAdsForDebugBuild) {
        return isAdEligibleWithFlag(accessState, disableAdsForDebugBuild);
    }

    /**
     * Requires an accepted privacy policy and an audience that is not restricted; a null state
     * throws.
     */
    public static final boolean isAdEligible(AdAccessState adAccessState) {
        return adAccessState.getPrivacyPolicyAccepted() && !adAccessState.getAdAudience().isRestricted();
    }

    /**
     * Requires an accepted policy, an ad-supported audience and the debug flag false. This uses
     * isEveryone, not the negation of isRestricted.
     */
    public static final boolean isAdEligibleWithFlag(AdAccessState adAccessState,
                                                     boolean disableAdsForDebugBuild) {
        return adAccessState.getPrivacyPolicyAccepted()
                && adAccessState.getAdAudience().isEveryone()
                && !disableAdsForDebugBuild;
    }
}
