/*
 * Pairs a profile section with a local page, and works out whether that pair is the account hub
 * and how many columns it spans.
 */
package com.obnetor.xfdm.feature.profile

import com.obnetor.xfdm.domain.model.profile.ProfileSection

internal data class ProfileContentTarget(
    val section: ProfileSection,
    val localPage: ProfileLocalPage,
) {
    val isHubTarget: Boolean
        get() = section == ProfileSection.Account && localPage == ProfileLocalPage.Hub

    /**
     * The account hub spans 0 columns, the account badges page spans 2, and every other pair spans
     * 1.
     */
    val columnSpan: Int
        get() = when {
            isHubTarget -> 0
            section == ProfileSection.Account && localPage == ProfileLocalPage.MyBadges -> 2
            else -> 1
        }
}
