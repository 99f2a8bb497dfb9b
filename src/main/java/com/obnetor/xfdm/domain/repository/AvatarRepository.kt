package com.obnetor.xfdm.domain.repository

interface AvatarRepository {
  /**
   * Suspends while transcoding the image at sourceUri with the given crop bounds.
   */
  suspend fun transcode(sourceUri: String, crop: AvatarCropRect?): AvatarTranscodeResult
}
