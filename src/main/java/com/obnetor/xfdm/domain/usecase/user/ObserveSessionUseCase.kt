package com.obnetor.xfdm.domain.usecase.user

import app.session.UserProfile
import app.session.UserSessionState
import com.obnetor.xfdm.domain.repository.LibrarySearchRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ObserveSessionUseCase(private val repository: LibrarySearchRepository) {
    /**
     * The signed-in user's profile, or null while nobody is signed in.
     */
    fun observeSession(): Flow<UserProfile?> = repository.observeRecent().map { (it as? UserSessionState.SignedIn)?.profile }
}
