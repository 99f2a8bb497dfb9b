/*
 * Mirrors the signed-in user flow into the UI state's local user, mapping each profile to a member
 * profile and a null user to null.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import app.session.UserProfile
import session.resolveAvatar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.update

private class CurrentUserWatcher(
    private val currentUser: Flow<UserProfile?>,
    private val model: WatchTogetherViewModel,
) {
    suspend fun run() {
        // The name falls back to the username when no display name is set.
        currentUser.collect { user ->
            val member = user?.let { profile ->
                ValraLiaMemberProfile(
                    name = profile.displayName ?: profile.username,
                    avatarUrl = resolveAvatar(profile),
                )
            }
            model.mutableUiState.update { it.copy(localUser = member) }
        }
    }
}
