package com.obnetor.xfdm.feature.profile

import com.obnetor.xfdm.core.network.SupabaseNetworkModule
import com.obnetor.xfdm.data.repository.wechat.WechatBindingRepositoryImpl
import com.obnetor.xfdm.data.supabase.wechat.SupabaseWechatBindingRemoteDataSource
import com.obnetor.xfdm.data.supabase.wechat.WechatBindingResponseParser
import com.obnetor.xfdm.domain.model.wechat.WechatBindingFailureReason
import com.obnetor.xfdm.feature.BrowseBackend
import result.BindingResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import usecase.DeleteBindingUseCase
import usecase.GetBindingUseCase
import usecase.IssueChallengeUseCase
import usecase.ObserveAuthState
import usecase.UpdateEnabledUseCase
import usecase.UpdatePreferenceUseCase

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WechatBindingViewModelTest {
    @Test
    fun issuesABindCodeForAnUnboundAccountOnceAndRefusesASecondWhileItIsValid() {
        val backend = AccountBackend()
        val name = "w" + System.currentTimeMillis().toString(36)
        runBlocking { backend.users.signUp("$name@xfdm.local", "first-pass1", name) }
        val repository = WechatBindingRepositoryImpl(SupabaseWechatBindingRemoteDataSource(backend.client, backend.postgrest, backend.httpClient,
            WechatBindingResponseParser(), SupabaseNetworkModule.wxConnectWorkerBaseUrl))
        val viewModel = WechatBindingViewModel(ObserveAuthState(repository), GetBindingUseCase(repository), IssueChallengeUseCase(repository),
            UpdateEnabledUseCase(repository), UpdatePreferenceUseCase(repository), DeleteBindingUseCase(repository))
        val state = { viewModel.state.value }
        assertNull(BrowseBackend.await(state) { !it.isLoading }.binding)

        viewModel.issueChallenge()
        val issued = BrowseBackend.await(state) { it.action == null && (it.challenge != null || it.errorMessage != null) }
        assertTrue(issued.challenge!!.code.matches(Regex("XF-\\d{6}")))
        assertEquals("绑定码已生成，请前往微信发送", issued.infoMessage)
        // while that code is valid wxconnect answers 429
        assertEquals(BindingResult.Failure(WechatBindingFailureReason.RateLimited), runBlocking { IssueChallengeUseCase(repository)() })
        backend.db.close()
    }
}
