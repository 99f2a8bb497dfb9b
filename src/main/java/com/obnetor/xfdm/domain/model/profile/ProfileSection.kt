package com.obnetor.xfdm.domain.model.profile

/**
 * Lists the sections of a profile, from account and membership to history and favorites.
 */
enum class ProfileSection {
    Account,
    Membership,
    Orders,
    Verification,
    History,
    Favorites,
}
