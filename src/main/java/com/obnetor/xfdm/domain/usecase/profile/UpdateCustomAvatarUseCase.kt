/*
 * Sets a custom avatar in two stages: the image at imageUri is first transcoded with the crop
 * rectangle, and only the bytes from a successful transcode are submitted to the profile
 * repository. A transcode failure never reaches the repository; it becomes a
 * ProfileCustomAvatarResult.Failure that carries over the message and cause.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.model.profile.ProfileCustomAvatarResult
import com.obnetor.xfdm.domain.repository.AvatarCropRect
import com.obnetor.xfdm.domain.repository.AvatarRepository
import com.obnetor.xfdm.domain.repository.AvatarTranscodeResult
import com.obnetor.xfdm.domain.repository.ProfileRepository

class UpdateCustomAvatarUseCase(
    private val transcoder: AvatarRepository,
    private val repository: ProfileRepository
) {
    suspend fun updateCustomAvatar(
        imageUri: String,
        cropRect: AvatarCropRect
    ): ProfileCustomAvatarResult {
        return when (val transcodeResult = transcoder.transcode(imageUri, cropRect)) {
            is AvatarTranscodeResult.Success -> {
                // The result of the submit call is returned as is, whether it succeeds or fails.
                repository.submitCustomAvatar(transcodeResult.bytes)
            }

            is AvatarTranscodeResult.Failure -> {
                ProfileCustomAvatarResult.Failure(
                    code = when (transcodeResult.code) {
                        AvatarTranscodeResult.FailureCode.TooLarge -> {
                            ProfileCustomAvatarResult.FailureCode.ImageTooLarge
                        }
                        // Both source problems map to ImageInvalid; only TooLarge keeps a distinct
                        // code.
                        AvatarTranscodeResult.FailureCode.UnsupportedSource,
                        AvatarTranscodeResult.FailureCode.DecodeFailed -> {
                            ProfileCustomAvatarResult.FailureCode.ImageInvalid
                        }
                    },
                    message = transcodeResult.message,
                    cause = transcodeResult.cause
                )
            }
        }
    }
}
