/*
 * Builds a new array of nullable metadata slots, one slot per flow in the array the factory was
 * created with.
 */
package com.obnetor.xfdm.feature.download

import com.obnetor.xfdm.feature.download.MediaDownloadViewModel.AnimeDownloadMetadata
import kotlinx.coroutines.flow.Flow

private class AnimeMetadataArrayFactory(
    private val flows: Array<Flow<*>>,
) : () -> Array<AnimeDownloadMetadata?> {
    override fun invoke(): Array<AnimeDownloadMetadata?> = arrayOfNulls(flows.size)
}
