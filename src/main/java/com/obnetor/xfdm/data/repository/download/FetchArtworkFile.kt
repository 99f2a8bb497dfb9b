package com.obnetor.xfdm.data.repository.download

import java.io.File

/**
 * Writes candidate.url into temporary, which storeArtworkFile then reads as its source.
 */
private suspend fun RoomOfflineAttachmentCoordinator.fetchArtworkFile(
    candidate: ArtworkCandidate,
    temporary: File,
): Long = downloadStore.saveFile(
    url = candidate.url,
    destination = temporary,
)
