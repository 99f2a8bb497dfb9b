package com.obnetor.xfdm.core.datastore

/**
 * 主题模式。
 * @param storedValue 存储值。
 */
enum class XfdmThemeMode(
    val storedValue: String,
) {
    System("system"),
    Light("light"),
    Dark("dark");

    companion object {
        /**
         * 根据 datastore 存储值还原主题模式。
         * @param storedValue datastore 存储值。
         * @return 主题模式；若值非法则回退为跟随系统。
         */
        fun fromStoredValue(storedValue: String?): XfdmThemeMode {
            // A null or unrecognised stored string, such as a missing key, yields System.
            return entries.firstOrNull { mode -> mode.storedValue == storedValue } ?: System
        }
    }
}
