package com.obnetor.xfdm.core.datastore

/**
 * 音视频缓存等级。
 * @param storedValue 存储值。
 */
enum class XfdmMediaCacheLevel(
    val storedValue: String,
) {
    /**
     * Entry order sets index 0 to 4, which fromIndex maps back to a level, so reordering changes
     * what a saved index means.
     */
    SaveSpace("save_space"),
    Standard("standard"),
    More("more"),
    Much("much"),
    Unlimited("unlimited");

    val index: Int
        get() = ordinal

    companion object {
        /**
         * 默认音视频缓存等级。
         */
        val Default = Standard

        /**
         * 最高音视频缓存等级。
         */
        val Max = Unlimited

        /**
         * 根据索引获取缓存等级，索引会被限制在有效范围内。
         * @param index 档位索引。
         * @return 缓存等级。
         */
        fun fromIndex(index: Int): XfdmMediaCacheLevel =
            entries.getOrElse(index.coerceIn(0, entries.lastIndex)) { Default }

        /**
         * 根据 datastore 存储值还原音视频缓存等级。
         * @param storedValue datastore 存储值。
         * @return 缓存等级；若值非法则回退为标准。
         */
        fun fromStoredValue(storedValue: String?): XfdmMediaCacheLevel {
            // A null or unknown value, such as a missing key, falls back to Standard.
            return entries.firstOrNull { level -> level.storedValue == storedValue } ?: Default
        }
    }
}
