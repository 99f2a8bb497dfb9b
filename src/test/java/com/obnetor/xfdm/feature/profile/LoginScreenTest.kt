package com.obnetor.xfdm.feature.profile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obnetor.xfdm.domain.usecase.user.ChangeAddressUseCase
import com.obnetor.xfdm.domain.usecase.user.FetchProfileUseCase
import com.obnetor.xfdm.domain.usecase.user.UpdateProfileUseCase
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import theme.XfdmTheme

/** A1 on the screen: LoginRoute over the real view model; a wrong password shows the code's message. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LoginScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun wrongPasswordShowsTheMessage() {
        val backend = AccountBackend()
        val model = backend.users.let { LoginViewModel(ChangeAddressUseCase(it), UpdateProfileUseCase(it), FetchProfileUseCase(it)) }
        compose.setContent { XfdmTheme { LoginRoute(model = model) } }
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("demo@xfdm.local")
        fields[1].performTextInput("wrong-pass")
        compose.onNode(hasText("登录")).performClick()
        compose.waitUntil(15000) { compose.onAllNodes(hasText("邮箱或密码不正确")).fetchSemanticsNodes().isNotEmpty() }
        backend.db.close()
    }
}
