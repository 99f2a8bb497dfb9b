/*
 * Downloads a candidate's artwork URL into the given temporary file through downloadStore.
 */
package com.obnetor.xfdm.data.repository.download

import java.io.File

internal suspend fun RoomOfflineAttachmentCoordinator.fetchArtworkFile(
    candidate: ArtworkCandidate,
    temporary: File,
): Long = downloadStore.downloadArtwork(
    candidate.url,
    temporary,
)
