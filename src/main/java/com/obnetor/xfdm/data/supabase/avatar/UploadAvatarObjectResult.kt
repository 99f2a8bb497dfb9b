package com.obnetor.xfdm.data.supabase.avatar

import com.obnetor.xfdm.domain.model.profile.ProfileCustomAvatarResult

/**
 * Either the stored object path or a domain-level failure.
 */
sealed interface UploadAvatarObjectResult {
    data class Ok(val path: String) : UploadAvatarObjectResult

    data class Failed(val failure: ProfileCustomAvatarResult.Failure) : UploadAvatarObjectResult
}
