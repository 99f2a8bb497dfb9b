/*
 * Passes a fetched temporary artwork file to attachmentStore under the candidate's kind and
 * returns the stored file.
 */
package com.obnetor.xfdm.data.repository.download

import java.io.File

internal fun RoomOfflineAttachmentCoordinator.storeArtworkFile(
    candidate: ArtworkCandidate,
    temporary: File,
): OfflineAttachmentFileStore.StoredFile = attachmentStore.storeArtwork(
    kind = candidate.kind,
    temporary = temporary,
)
