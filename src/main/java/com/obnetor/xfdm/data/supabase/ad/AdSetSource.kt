/*
 * Suspending lookup of the remote ad materials for a set of placement codes.
 */
package com.obnetor.xfdm.data.supabase.ad

interface AdSetSource {
    suspend fun fetchMaterials(placementCodes: Set<String>): List<RemoteAdMaterial>
}
