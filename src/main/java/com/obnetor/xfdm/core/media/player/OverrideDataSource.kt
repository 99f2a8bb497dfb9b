/*
 * Wraps a media DataSource so that any URI matching an entry in the current PlaylistStore snapshot
 * is served from that entry's bytes. All other URIs go to upstream. open resets any previous
 * source and picks one per request. read, getUri and getResponseHeaders delegate to whichever
 * source is active. Transfer listeners are kept so that byte sources created later receive them as
 * well.
 */
package com.obnetor.xfdm.core.media.player

import android.net.Uri
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

class OverrideDataSource(
    private val upstream: DataSource,
    private val override: PlaylistStore
) : DataSource {

    /**
     * Set by open and cleared by close. read fails with checkNotNull when nothing is open.
     */
    private var activeSource: DataSource? = null
    /**
     * Kept because a new ByteArrayDataSource is built per open and needs every listener added so
     * far.
     */
    private val transferListeners = mutableListOf<TransferListener>()

    override fun addTransferListener(transferListener: TransferListener) {
        transferListeners += transferListener
        upstream.addTransferListener(transferListener)
        activeSource?.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        // Closes the previous source, so repeated opens without close do not leave it open.
        close()

        // The first matching entry wins. A null snapshot or no match falls through to upstream.
        val overrideEntry = override.getSnapshot()?.entries
            ?.firstOrNull { entry -> isSameSource(dataSpec.uri, entry.uri) }

        val source = if (overrideEntry != null) {
            ByteArrayDataSource(overrideEntry.bytes).also { dataSource ->
                transferListeners.forEach(dataSource::addTransferListener)
            }
        } else {
            upstream
        }
        activeSource = source
        return source.open(dataSpec)
    }

    /**
     * Reads from the source chosen by the last open.
     */
    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int =
        checkNotNull(activeSource).read(buffer, offset, readLength)

    override fun getUri(): Uri? = activeSource?.uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        activeSource?.responseHeaders ?: emptyMap()

    override fun close() {
        // Calling close again is harmless because activeSource is cleared before the source is
        // closed.
        val source = activeSource ?: return
        activeSource = null
        if (source === upstream) {
            source.close()
        } else {
            source.close()
        }
    }
}
