package com.obnetor.xfdm.feature.profile

import android.app.Activity
import app.session.UserSessionState
import com.obnetor.xfdm.core.security.GTCaptcha4GeetestClient
import com.obnetor.xfdm.domain.usecase.user.SignUpUseCase
import com.obnetor.xfdm.domain.usecase.user.UploadAvatarUseCase
import org.robolectric.Robolectric
import com.obnetor.xfdm.domain.usecase.user.ChangeAddressUseCase
import com.obnetor.xfdm.domain.usecase.user.FetchProfileUseCase
import com.obnetor.xfdm.domain.usecase.user.UpdateProfileUseCase
import com.obnetor.xfdm.feature.BrowseBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LoginViewModelTest {
    private val backend = AccountBackend()
    private val viewModel = backend.users.let { LoginViewModel(ChangeAddressUseCase(it), UpdateProfileUseCase(it), FetchProfileUseCase(it)) }
    private val state = { viewModel.uiState.value }

    private fun signIn(identifier: String, password: String): LoginUiState {
        viewModel.updateIdentifier(identifier)
        viewModel.updatePassword(password)
        viewModel.submit()
        return BrowseBackend.await(state) { !it.isSubmitting }
    }

    private fun signedInUser() = runBlocking { kotlinx.coroutines.withTimeout(15000) { backend.users.observeRecent().first { it is UserSessionState.SignedIn } as UserSessionState.SignedIn } }.profile

    @Test
    fun signsInByEmailAndLegacyUsernameAndRefusesWrongOrEmptyInput() {
        // an empty field never reaches the server
        viewModel.updateIdentifier("demo@xfdm.local")
        assertFalse(state().canSubmit)
        viewModel.submit()
        assertFalse(state().isSubmitting)

        assertEquals("邮箱或密码不正确", signIn("demo@xfdm.local", "wrong-pass").errorMessage)
        assertNull(signIn("demo@xfdm.local", "demo1234").errorMessage)
        assertEquals("demo", signedInUser().username)

        runBlocking { backend.users.signOut() }
        assertNull(signIn(" oldfan ", "oldpass1").errorMessage)
        assertEquals("oldfan", signedInUser().username)
        backend.db.close()
    }

    @Test
    fun signsUpWithACheckedUsernameThenResetsThePasswordThroughTheCaptcha() {
        viewModel.switchMode(LoginMode.SignUp)
        viewModel.updateUsername("ab")
        assertEquals("用户名长度需为 3–20 个字符", state().usernameMessage)
        viewModel.updateUsername("a b c")
        assertEquals("用户名只能使用字母、数字和下划线", state().usernameMessage)
        viewModel.updateUsername("demo")
        assertEquals(UsernameCheckState.Unavailable, BrowseBackend.await(state) { it.usernameCheckState != UsernameCheckState.Checking }.usernameCheckState)

        val name = "u" + System.currentTimeMillis().toString(36)
        viewModel.updateUsername(name)
        viewModel.updateEmail("$name@xfdm.local")
        viewModel.updatePassword("first-pass1")
        viewModel.updateConfirmPassword("first-pass1")
        viewModel.toggleAgreement()
        BrowseBackend.await(state) { it.canSubmit }
        viewModel.submit()
        assertEquals("注册成功，正在进入应用", BrowseBackend.await(state) { !it.isSubmitting }.successMessage)
        assertEquals(name, signedInUser().username)
        runBlocking { backend.users.signOut() }

        // forgot password: the captcha stand-in's check is confirmed, the code arrives by mail (the server's outbox)
        val reset = ForgotPasswordViewModel(UploadAvatarUseCase(backend.users), SignUpUseCase(backend.users), GTCaptcha4GeetestClient())
        val resetState = { reset.uiState.value }
        reset.onEmailChanged("$name@xfdm.local")
        reset.sendCode(Robolectric.buildActivity(Activity::class.java).setup().get())
        backend.confirmCaptcha()
        assertEquals(ForgotPasswordStage.EnterCode, BrowseBackend.await(resetState) { !it.isSubmitting }.stage)
        reset.onCodeInput(backend.mailedCode("$name@xfdm.local"))
        reset.onNewPasswordChanged("second-pass2")
        reset.onConfirmPasswordChanged("second-pass2")
        reset.confirm()
        assertEquals(ForgotPasswordStage.Done, BrowseBackend.await(resetState) { !it.isSubmitting }.stage)
        viewModel.switchMode(LoginMode.SignIn)
        assertEquals("邮箱或密码不正确", signIn("$name@xfdm.local", "first-pass1").errorMessage)
        assertNull(signIn("$name@xfdm.local", "second-pass2").errorMessage)
        backend.db.close()
    }
}
