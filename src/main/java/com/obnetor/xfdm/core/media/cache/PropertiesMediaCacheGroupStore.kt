/*
 * Keeps media cache group records in memory and saves them to a properties file in the app's files
 * directory. The constructor loads the valid stored groups. updateSpan registers or touches a
 * group, while setProtectionState, touchGroup and remove change the map and set the dirty flag.
 * flush writes the whole map, and only when that flag is set. Every public member is synchronized
 * on the instance, so one lock guards both the map and the flag.
 */
package com.obnetor.xfdm.core.media.cache

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

class PropertiesMediaCacheGroupStore(context: Context) : MediaCacheIndex {
    private val file = File(context.filesDir, "media_cache_groups_v1.properties")
    /**
     * Keyed by group hash; the linked map keeps load and insertion order for getCachedKeys.
     */
    private val groups = linkedMapOf<String, MediaCacheGroupRecord>()
    /**
     * True when the map differs from what was last written; it is cleared only after a successful
     * rename in flush.
     */
    private var dirty = false

    init {
        if (file.isFile) {
            val properties = Properties()
            FileInputStream(file).use(properties::load)
            properties.stringPropertyNames()
                .filter { it.startsWith("group.") && it.endsWith(".key_prefix") }
                .forEach { propertyName ->
                    val hash = propertyName.removePrefix("group.").removeSuffix(".key_prefix")
                    val keyPrefix = properties.getProperty(propertyName)
                    val accessed = properties.getProperty("group.$hash.last_accessed")?.toLongOrNull()
                    val protectionName = properties.getProperty("group.$hash.protection")
                    val protection = protectionName?.let {
                        runCatching { MediaCacheProtectionState.valueOf(it) }.getOrNull()
                    }
                    // An entry is dropped without error unless its hash is non-blank, its key
                    // prefix is "xfdm-m1/<hash>/", its timestamp parses as a Long and its
                    // protection name matches an enum constant. A dropped entry is then missing
                    // from the file after the next flush that writes.
                    if (hash.isNotBlank() &&
                        keyPrefix != null &&
                        keyPrefix.startsWith("xfdm-m1/$hash/") &&
                        accessed != null &&
                        protection != null
                    ) {
                        groups[hash] = MediaCacheGroupRecord(
                            groupHash = hash,
                            keyPrefix = keyPrefix,
                            lastAccessedAtMillis = accessed,
                            protectionState = protection
                        )
                    }
                }
        }
    }

    @Synchronized
    override fun getCachedKeys(): List<MediaCacheGroupRecord> = groups.values.toList()

    @Synchronized
    override fun updateSpan(group: CacheGroupKey, timeMillis: Long) {
        // A new group is written out at once, while an existing group only goes through the
        // throttled touch, which is not flushed here.
        if (groups[group.groupHash] == null) {
            groups[group.groupHash] = MediaCacheGroupRecord(
                groupHash = group.groupHash,
                keyPrefix = "xfdm-m1/${group.groupHash}/",
                lastAccessedAtMillis = timeMillis
            )
            dirty = true
            flush()
        } else {
            touchGroup(group.groupHash, timeMillis)
        }
    }

    @Synchronized
    override fun setProtectionState(groupHash: String, state: MediaCacheProtectionState) {
        // Unknown hashes are ignored, and an unchanged state leaves the flag alone, so no write is
        // triggered.
        val record = groups[groupHash] ?: return
        if (record.protectionState != state) {
            groups[groupHash] = record.copy(protectionState = state)
            dirty = true
        }
    }

    /** Updates a group's last-access time at most once per five minutes. */
    @Synchronized
    fun touchGroup(groupHash: String, timeMillis: Long) {
        val record = groups[groupHash] ?: return
        // With a last access of 1_000_000 ms, a touch at 1_200_000 is skipped (200_000 < 300_000),
        // and a touch at 1_300_000 is stored.
        if (timeMillis - record.lastAccessedAtMillis >= 5 * 60_000L) {
            groups[groupHash] = record.copy(lastAccessedAtMillis = timeMillis)
            dirty = true
        }
    }

    @Synchronized
    override fun flush() {
        if (!dirty) return
        val properties = Properties()
        // Built from the map alone, so removed groups are absent from the rewritten file.
        groups.values.forEach { record ->
            val prefix = "group.${record.groupHash}."
            properties[prefix + "key_prefix"] = record.keyPrefix
            properties[prefix + "last_accessed"] = record.lastAccessedAtMillis.toString()
            properties[prefix + "protection"] = record.protectionState.name
        }
        file.parentFile?.mkdirs()
        // The full content goes to a sibling temp file first and is then renamed onto the target.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        FileOutputStream(tmp).use { properties.store(it, null) }
        // If the rename fails, the temp file is deleted and dirty stays true, so the next flush
        // tries again.
        if (!tmp.renameTo(file)) {
            tmp.delete()
            return
        }
        dirty = false
    }

    @Synchronized
    override fun remove(groupHash: String) {
        // The flag is set only when a record was actually removed.
        groups.remove(groupHash)?.let {
            dirty = true
        }
    }
}
