/*
 * Fetches ad materials for a set of placement codes through one Postgrest RPC, then hands the raw
 * response text to the injected parser.
 */
package com.obnetor.xfdm.data.supabase.ad

import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import javax.inject.Inject

class SupabaseAdMaterialRemoteDataSource @Inject constructor(
    private val postgrest: Postgrest,
    private val parser: AdMaterialResponseParser,
) : AdSetSource {
    override suspend fun fetchMaterials(placementCodes: Set<String>): List<RemoteAdMaterial> {
        // An empty set returns at once, with no network call.
        if (placementCodes.isEmpty()) return emptyList()

        val response = postgrest.rpc(
            function = "get_client_ad_slots",
            parameters = ClientAdSlotsRpcParams(placementCodes = placementCodes.sorted()),
        )
        return parser.parseMaterials(response.data)
    }
}

// 与 Supabase RPC 参数名保持一致。
@Serializable
private data class ClientAdSlotsRpcParams(
    @SerialName("p_placement_codes")
    val placementCodes: List<String>,
)
