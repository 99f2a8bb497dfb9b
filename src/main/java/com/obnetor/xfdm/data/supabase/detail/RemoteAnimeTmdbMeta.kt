package com.obnetor.xfdm.data.supabase.detail

import anime.detail.AnimeTmdbMetadata

/** TMDB 元数据：原始 JSON + 解码后的元数据。 */
data class RemoteAnimeTmdbMeta(
    val rawJson: String,
    val metadata: AnimeTmdbMetadata?,
)
