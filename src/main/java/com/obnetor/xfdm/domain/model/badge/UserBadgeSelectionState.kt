/*
 * Selection state of a badge: Active, Expired, or Unavailable.
 */
package com.obnetor.xfdm.domain.model.badge

enum class UserBadgeSelectionState {
    Active,
    Expired,
    Unavailable
}
