/*
 * Marks whether a badge item is currently Active or Expired.
 */
package com.obnetor.xfdm.domain.model.badge

enum class UserBadgeItemStatus {
    Active,
    Expired
}
