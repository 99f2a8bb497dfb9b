package com.obnetor.xfdm.core.datastore

/**
 * 视频画面比例。
 * @param storedValue 存储值。
 */
enum class XfdmVideoAspect(
    val storedValue: String,
) {
    Original("original"),
    /**
     * The stored strings are persisted; changing one makes saved choices fall back to Original.
     */
    Ratio4x3("4_3"),
    Ratio16x9("16_9"),
    Fill("fill");

    companion object {
        /**
         * 根据 datastore 存储值还原视频比例。
         * @param storedValue datastore 存储值。
         * @return 视频比例；若值非法则回退为原始比例。
         */
        fun fromStoredValue(storedValue: String?): XfdmVideoAspect {
            return entries.firstOrNull { aspect -> aspect.storedValue == storedValue } ?: Original
        }
    }
}
