/*
 * Unchecked exception carrying a badge failure reason, using the reason's name as its message and
 * keeping an optional cause.
 */
package com.obnetor.xfdm.data.supabase.badge

import com.obnetor.xfdm.domain.model.badge.UserBadgeFailureReason

class UserBadgeRemoteException(
    val reason: UserBadgeFailureReason,
    cause: Throwable? = null,
) : RuntimeException(reason.name, cause)
