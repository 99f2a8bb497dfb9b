package com.obnetor.xfdm.feature.profile

import app.session.LoginIdentifier
import app.session.UserSessionState
import com.obnetor.xfdm.core.ReplacementDb
import com.obnetor.xfdm.domain.model.profile.ProfileCustomAvatarResult
import com.obnetor.xfdm.domain.model.user.UserSessionErrorKind
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfileRepositoryRulesTest {
    @Test
    fun offlineFirstScreenComesFromTheCacheAndCustomAvatarsAreForMembersOnly() = runBlocking {
        val backend = AccountBackend()
        backend.users.signIn(LoginIdentifier.Email("demo@xfdm.local"), "demo1234")
        val page = backend.profiles.loadProfilePageData()!!
        assertTrue(page.failedSections.toString(), page.failedSections.isEmpty() && page.favoriteItems.isNotEmpty())
        // offline: the first screen comes from the Room cache the full load just wrote (no plans, orders or exam status there)
        val cached = backend.profiles.loadCachedProfilePageData()!!
        assertEquals(page.continueWatching.map { it.animeId }, cached.continueWatching.map { it.animeId })
        assertEquals(page.favoriteItems.map { it.animeId }, cached.favoriteItems.map { it.animeId })
        assertTrue(cached.membershipPlans.isEmpty() && cached.examStatus == null)
        // a non-member's upload is refused by the server too (storage and set_custom_avatar are members only)
        val refused = backend.profiles.submitCustomAvatar(byteArrayOf(1, 2, 3)) as ProfileCustomAvatarResult.Failure
        assertEquals(ProfileCustomAvatarResult.FailureCode.MembershipRequired, refused.code)
        // signing out drops the cache
        backend.users.signOut()
        assertNull(backend.profiles.loadCachedProfilePageData())
        // a member's upload goes to storage under her session and is bound (mika, a member for this step only)
        ReplacementDb.query("insert into memberships (user_id, is_permanent) values ('22222222-2222-4222-8222-222222222222', true)")
        try {
            backend.users.signIn(LoginIdentifier.Email("mika@xfdm.local"), "mika1234")
            assertEquals(ProfileCustomAvatarResult.Success, backend.profiles.submitCustomAvatar(byteArrayOf(1, 2, 3)))
        } finally {
            ReplacementDb.query("delete from memberships where user_id = '22222222-2222-4222-8222-222222222222'")
            // her comments are read later by clients without storage: the seed's avatar comes back
            ReplacementDb.query("update profiles set avatar_object_path = null where id = '22222222-2222-4222-8222-222222222222'")
        }
        backend.db.close()
    }

    @Test
    fun aSignedInProfileThatCannotReachTheServerIsANetworkError() = runBlocking {
        val online = AccountBackend()
        online.users.signIn(LoginIdentifier.Email("demo@xfdm.local"), "demo1234")
        // the same stored session on a client whose server refuses the connection (nothing listens on port 9)
        val url = System.getProperty("xfdm.supabase.url")
        System.setProperty("xfdm.supabase.url", "http://127.0.0.1:9")
        val offline = try { AccountBackend() } finally { System.setProperty("xfdm.supabase.url", url) }
        val state = withTimeout(60_000) { offline.userRemote.observeCurrentUser().first { it !is UserSessionState.Loading } }
        assertEquals(UserSessionErrorKind.Network, (state as UserSessionState.Error).kind)
        online.users.signOut()
        online.db.close()
        offline.db.close()
    }
}
