/*
 * Holds the latest inline playlist bytes keyed by URI, and each update replaces them whole.
 */
package com.obnetor.xfdm.core.media.player

import android.net.Uri

/**
 * 缓存内联播放列表（主列表及各变体）的快照。
 */
class PlaylistStore {
    /**
     * Volatile so a reader on another thread sees either the previous snapshot or the new complete
     * one.
     */
    @Volatile
    private var snapshot: Snapshot? = null

    fun update(masterUrl: String, masterPlaylist: String?, variantPlaylists: Map<String, String>) {
        // A null or blank master clears the snapshot. Otherwise the master entry comes first, and
        // variants with a blank URL or blank content are skipped.
        snapshot =
            masterPlaylist
                ?.takeIf { it.isNotBlank() }
                ?.let { master ->
                    val entries = buildList {
                        add(Entry(Uri.parse(masterUrl), master.toByteArray(Charsets.UTF_8)))
                        variantPlaylists.forEach { (vUrl, content) ->
                            if (vUrl.isNotBlank() && content.isNotBlank()) {
                                add(Entry(Uri.parse(vUrl), content.toByteArray(Charsets.UTF_8)))
                            }
                        }
                    }
                    Snapshot(entries = entries)
                }
    }

    fun getSnapshot(): Snapshot? = snapshot

    data class Snapshot(
        val entries: List<Entry>,
    )

    data class Entry(
        val uri: Uri,
        val bytes: ByteArray,
    )
}
