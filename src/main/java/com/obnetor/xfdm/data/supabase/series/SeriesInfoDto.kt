/*
 * Turns a decoded series row into the domain SeriesInfo, with cover and backdrop images supplied
 * by the caller.
 */
package com.obnetor.xfdm.data.supabase.series

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.series.SeriesInfo

@Serializable
internal data class SeriesInfoDto(
    val id: Long,
    val title: String = "",
    @SerialName("title_original")
    val titleOriginal: String? = null,
    val description: String? = null,
    @SerialName("cover_url")
    val coverUrl: String? = null,
) {
    /**
     * A non-null coverUrlOverride replaces the row's own coverUrl. The backdrop comes only from
     * the caller and stays null by default.
     */
    fun toDomain(
        coverUrlOverride: String? = null,
        backdropUrl: String? = null,
    ): SeriesInfo {
        return SeriesInfo(
            id = id,
            title = title,
            titleOriginal = titleOriginal,
            description = description,
            coverUrl = coverUrlOverride ?: coverUrl,
            backdropUrl = backdropUrl,
        )
    }
}
