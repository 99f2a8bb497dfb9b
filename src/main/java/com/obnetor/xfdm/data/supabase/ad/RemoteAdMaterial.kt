/*
 * Holds one ad parsed from the slot RPC, placed by row and column; alt text, start and expiry may
 * be null.
 */
package com.obnetor.xfdm.data.supabase.ad

data class RemoteAdMaterial(
    val id: String,
    val placementCode: String,
    val row: Int,
    val column: Int,
    val title: String,
    val imageUrl: String,
    val clickUrl: String,
    val altText: String?,
    val startsAt: String?,
    val expiresAt: String?,
    val sortOrder: Int,
)
