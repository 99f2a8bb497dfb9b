/*
 * Three local pages of the profile screen, with Hub declared first.
 */
package com.obnetor.xfdm.feature.profile

internal enum class ProfileLocalPage {
    Hub,
    AccountDetail,
    MyBadges,
}
