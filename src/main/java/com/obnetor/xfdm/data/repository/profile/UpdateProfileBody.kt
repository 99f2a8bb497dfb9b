package com.obnetor.xfdm.data.repository.profile

import app.profile.ProfileUpdateInput
import app.profile.UpdateResult

suspend fun ProfileRepositoryImpl.updateProfileBody(input: ProfileUpdateInput): UpdateResult {
    // The current avatar path is read before the save whenever an avatar URL is given, even if
    // the save later fails.
    val ext = if (input.avatarUrl != null) {
        avatarRemote?.currentAvatarPath()
    } else null
    val result = remote.saveSettings(input)
    // The old avatar delete and suggestion reload run only when the save reports at least one change.
    if (result is UpdateResult.UpdateSuccess && result.changes > 0) {
        ext?.let { avatarRemote?.deleteAvatars(listOf(it)) }
        userRepository.loadSuggestions()
    }
    return result
}
