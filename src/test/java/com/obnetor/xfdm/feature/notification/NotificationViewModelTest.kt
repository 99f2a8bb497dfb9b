package com.obnetor.xfdm.feature.notification

import app.session.LoginIdentifier
import com.obnetor.xfdm.data.repository.notification.NotificationRepositoryImpl
import com.obnetor.xfdm.data.supabase.notification.SupabaseNotificationRemoteDataSource
import com.obnetor.xfdm.domain.repository.ObservableListRepository
import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase
import com.obnetor.xfdm.feature.BrowseBackend
import com.obnetor.xfdm.feature.profile.AccountBackend
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import usecase3.FetchByIdUseCase
import usecase3.FetchCurrentUseCase
import usecase3.ObserveProviderUseCase
import usecase3.ObserveRecentUseCase
import usecase3.RefreshProviderUseCase

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NotificationViewModelTest {
    @Test
    fun listsTheSignedInUsersNotificationsAndMarksThemRead() {
        val backend = AccountBackend()
        // the system-notification switch belongs to the shell (LocalNotificationManager); the list does not depend on it
        val shade = object : ObservableListRepository<Boolean> {
            override fun observeItems() = flowOf(true)
            override fun refresh() = Unit
        }
        val repository = NotificationRepositoryImpl(SupabaseNotificationRemoteDataSource(backend.client, backend.postgrest), backend.reporter)
        val viewModel = NotificationViewModel(ObserveSessionUseCase(backend.users), ObserveRecentUseCase(repository), FetchByIdUseCase(repository),
            FetchCurrentUseCase(repository), ObserveProviderUseCase(shade), RefreshProviderUseCase(shade))
        val state = { viewModel.uiState.value }
        assertFalse(BrowseBackend.await(state) { !it.isLoading }.isSignedIn)

        runBlocking { backend.users.signIn(LoginIdentifier.Email("mika@xfdm.local"), "mika1234") }
        val listed = BrowseBackend.await(state) { it.isSignedIn && it.items.isNotEmpty() }
        val update = listed.items.first { it.type == "anime_update" }
        assertEquals(1L, update.animeId)
        assertNotNull(update.animeCoverUrl)

        viewModel.markIfUnread(update)
        BrowseBackend.await(state) { s -> s.items.first { it.id == update.id }.isRead }
        viewModel.markAllAsRead()
        assertEquals(0, BrowseBackend.await(state) { it.unreadCount == 0 && !it.isMarkingAllRead }.items.count { !it.isRead })
        backend.db.close()
    }
}
