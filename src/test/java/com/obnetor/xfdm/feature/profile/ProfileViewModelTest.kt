package com.obnetor.xfdm.feature.profile

import app.profile.ProfileMembership
import com.obnetor.xfdm.domain.usecase.profile.GetProfileSummaryUseCase
import com.obnetor.xfdm.domain.usecase.user.ChangeAddressUseCase
import com.obnetor.xfdm.feature.BrowseBackend
import app.session.LoginIdentifier
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfileViewModelTest {
    @Test
    fun showsTheSignedInProfileThenFallsBackToTheCacheAndSignsOut() {
        val backend = AccountBackend()
        runBlocking { backend.users.signIn(LoginIdentifier.Email("demo@xfdm.local"), "demo1234") }
        val viewModel = backend.profileViewModel()
        val state = { viewModel.state.value }
        val loaded = BrowseBackend.await(state) { it is ProfileState.LoggedInState && !it.isPageDataLoading && it.pageData != null }
            as ProfileState.LoggedInState
        val page = loaded.pageData!!
        assertEquals("demo", loaded.user.username)
        assertTrue(page.failedSections.toString(), page.failedSections.isEmpty())
        assertTrue(page.membershipPlans.isNotEmpty())
        assertTrue(page.favoriteItems.isNotEmpty())
        assertTrue(page.presetAvatars.isNotEmpty())

        // offline: the first screen comes from the Room cache the full load just wrote (no plans, orders or exam status there)
        val cached = runBlocking { GetProfileSummaryUseCase(backend.profiles).getSummary() }!!
        assertEquals(page.continueWatching.map { it.animeId }, cached.continueWatching.map { it.animeId })
        assertEquals(page.favoriteItems.map { it.animeId }, cached.favoriteItems.map { it.animeId })
        assertTrue(cached.membershipPlans.isEmpty() && cached.examStatus == null)

        viewModel.signOut()
        BrowseBackend.await(state) { it == ProfileState.GuestState }
        assertEquals(null, runBlocking { GetProfileSummaryUseCase(backend.profiles).getSummary() })
        backend.db.close()
    }
}
