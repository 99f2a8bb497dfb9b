/*
 * Ok keeps the previous object path, which may be null; Failed wraps a
 * ProfileCustomAvatarResult.Failure from the domain model.
 */
package com.obnetor.xfdm.data.supabase.avatar

import com.obnetor.xfdm.domain.model.profile.ProfileCustomAvatarResult

sealed interface SetCustomAvatarResult {
    data class Ok(val oldObjectPath: String?) : SetCustomAvatarResult

    data class Failed(val failure: ProfileCustomAvatarResult.Failure) : SetCustomAvatarResult
}
