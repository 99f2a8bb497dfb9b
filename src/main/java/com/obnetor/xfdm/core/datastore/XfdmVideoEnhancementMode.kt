package com.obnetor.xfdm.core.datastore

/**
 * 视频画质增强模式。
 * @param storedValue 存储值。
 */
enum class XfdmVideoEnhancementMode(
    val storedValue: String,
) {
    Off("off"),
    Standard("standard"),
    Anime4kFast("anime4k_fast");

    companion object {
        /**
         * 根据 datastore 存储值还原视频画质增强模式。
         * @param storedValue datastore 存储值。
         * @return 画质增强模式；若值非法则返回 null。
         */
        fun fromStoredValue(storedValue: String?): XfdmVideoEnhancementMode? {
            // Returns null for a null or unknown value instead of Off, so the caller decides the
            // default.
            return entries.firstOrNull { mode -> mode.storedValue == storedValue }
        }
    }
}
