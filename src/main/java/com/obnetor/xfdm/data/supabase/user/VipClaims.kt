/*
 * An immutable value type whose fields all default to false or null.
 */
package com.obnetor.xfdm.data.supabase.user

import java.time.Instant

data class VipClaims(
    val isPermanent: Boolean = false,
    val expiresAt: Instant? = null,
    val reliableForMembership: Boolean = false,
)
