package com.obnetor.xfdm.feature.profile

import android.app.Activity
import app.profile.ProfileUpdateInput
import app.session.LoginIdentifier
import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.model.profile.ProfileCustomAvatarResult
import com.obnetor.xfdm.domain.usecase.badges.ObserveMyBadgesUseCase
import com.obnetor.xfdm.domain.usecase.badges.RefreshMyBadgesUseCase
import com.obnetor.xfdm.domain.usecase.badges.SetPrimaryBadgeUseCase
import com.obnetor.xfdm.feature.BrowseBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfileEditsTest {
    private val backend = AccountBackend()

    @Test
    fun editsANewAccountsProfileFavouritesAndEmailAndKeepsCustomAvatarsForMembers() {
        val name = "p" + System.currentTimeMillis().toString(36)
        runBlocking { backend.users.signUp("$name@xfdm.local", "first-pass1", name) }
        val viewModel = backend.profileViewModel()
        val state = { viewModel.state.value as? ProfileState.LoggedInState }
        // a page reload that an earlier action started may still write its older copy of the state, so each step waits for its own message
        fun act(message: String, action: () -> Unit): String {
            viewModel.dismissFeedback()
            action()
            val done = BrowseBackend.await(state) { it != null && (it.actionError != null || it.actionMessage.orEmpty().startsWith(message)) }!!
            return done.actionMessage ?: "error: ${done.actionError}"
        }
        val preset = BrowseBackend.await(state) { it?.pageData != null && !it.isPageDataLoading }!!.pageData!!.presetAvatars.last().url

        // A6/A7 preset: display name and a preset avatar
        assertEquals("资料已更新", act("资料已更新") { viewModel.updateProfile(ProfileUpdateInput(null, "新的名字", preset)) })
        BrowseBackend.await(state) { it!!.user.displayName == "新的名字" && it.user.avatarUrl == preset }
        // A7 custom: a non-member's upload is refused (storage and set_custom_avatar are members only)
        val refused = runBlocking { backend.profiles.submitCustomAvatar(byteArrayOf(1, 2, 3)) } as ProfileCustomAvatarResult.Failure
        assertEquals(ProfileCustomAvatarResult.FailureCode.MembershipRequired, refused.code)

        // A10: favourite an anime, then take it off again
        assertEquals("收藏已更新", act("收藏已更新") { viewModel.setAnimeFavorite(1, FavoriteStatus.Watching) })
        BrowseBackend.await(state) { s -> s!!.favorites.items.any { it.animeId == 1L } }
        assertEquals("已取消收藏", act("已取消收藏") { viewModel.setAnimeFavorite(1, null) })
        BrowseBackend.await(state) { s -> s!!.favorites.items.none { it.animeId == 1L } }

        // A8: verify the e-mail, then change it, each through the captcha and a mailed code
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertTrue(act("验证码已发送至") { viewModel.requestEmailVerificationCode(activity); backend.confirmCaptcha() }.startsWith("验证码已发送至"))
        assertEquals("邮箱验证成功", act("邮箱验证成功") { viewModel.confirmEmailVerificationCode(backend.mailedCode("$name@xfdm.local")) })
        assertNotNull(BrowseBackend.await(state) { it!!.user.emailVerifiedAt != null })
        assertTrue(act("验证码已发送至") { viewModel.requestEmailChangeCode(activity, "new-$name@xfdm.local"); backend.confirmCaptcha() }.startsWith("验证码已发送至"))
        assertEquals("邮箱已变更为 new-$name@xfdm.local", act("邮箱已变更为") { viewModel.confirmEmailChangeCode(backend.mailedCode("new-$name@xfdm.local")) })
        backend.db.close()
    }

    @Test
    fun wearsAndTakesOffTheDemoUsersBadge() {
        runBlocking { backend.users.signIn(LoginIdentifier.Email("demo@xfdm.local"), "demo1234") }
        val viewModel = MyBadgesViewModel(ObserveMyBadgesUseCase(backend.badges), RefreshMyBadgesUseCase(backend.badges), SetPrimaryBadgeUseCase(backend.badges))
        val state = { viewModel.state.value }
        val badge = BrowseBackend.await(state) { !it.isLoading && it.snapshot != null }.snapshot!!.badges.single { it.code == "early_tester" }
        viewModel.wear(badge)
        val worn = BrowseBackend.await(state) { !it.isSaving && it.infoMessage != null }
        assertEquals(badge.id, worn.snapshot!!.primaryBadge!!.id)
        assertTrue(worn.snapshot!!.badges.single { it.id == badge.id }.selected)
        viewModel.unwear()
        assertNull(BrowseBackend.await(state) { !it.isSaving && it.infoMessage == "已取下徽章" }.snapshot!!.primaryBadge)
        backend.db.close()
    }
}
