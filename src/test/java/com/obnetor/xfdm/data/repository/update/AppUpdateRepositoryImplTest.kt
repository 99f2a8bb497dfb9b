/*
 * Robolectric tests of AppUpdateRepositoryImpl against a Supabase Postgrest endpoint, with update
 * state kept in a DataStore. The repository helper builds a new client and a new store in a
 * temporary directory on each call, so every test starts with no cached answer and no backoff. The
 * first test needs a reachable backend and checks that a second automatic check is answered from
 * the cache. The second points at an address where the request fails and drives the backoff with
 * an injected clock.
 */
package com.obnetor.xfdm.data.repository.update

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import app.update.AppUpdateCheckContext
import app.update.UpdateCheckResult
import com.obnetor.xfdm.core.datastore.update.DataStoreAppUpdateStore
import com.obnetor.xfdm.core.observability.NoOpBridge
import com.obnetor.xfdm.data.supabase.update.AppUpdateResponseParser
import com.obnetor.xfdm.data.supabase.update.SupabaseAppUpdateRemoteDataSource
import com.obnetor.xfdm.domain.model.update.AppUpdateChannel
import com.obnetor.xfdm.domain.model.update.AppUpdateCheckReason
import com.obnetor.xfdm.domain.model.update.AppUpdateDecision
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppUpdateRepositoryImplTest {
    private fun repository(url: String, clock: Clock2 = SystemClock2.INSTANCE): AppUpdateRepositoryImpl {
        // The URL comes from the caller, and the key from the xfdm.supabase.key system property,
        // with a fallback when the property is unset.
        val supabase = createSupabaseClient(url, System.getProperty("xfdm.supabase.key", "xfdm-local-anon-key")) {
            install(Postgrest)
        }
        val dir = Files.createTempDirectory("update-store").toFile()
        // The Unconfined scope runs DataStore's work on the calling thread instead of a pool.
        val store = DataStoreAppUpdateStore(PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.Unconfined + SupervisorJob())) { File(dir, "p.preferences_pb") })
        val parser = AppUpdateResponseParser()
        return AppUpdateRepositoryImpl(SupabaseAppUpdateRemoteDataSource(supabase.postgrest, parser), store, parser, clock, NoOpBridge)
    }

    /**
     * Only the check reason varies between calls; the other fields are the same in every check.
     */
    private fun context(reason: AppUpdateCheckReason = AppUpdateCheckReason.Automatic) = AppUpdateCheckContext(
        "0b1e4a62-3c5d-4e6f-8a9b-0c1d2e3f4a5b", 60027000, 35, AppUpdateChannel.Stable, reason, "com.obnetor.appupdate",
    )

    @Test
    fun checkAsksTheServerOnceThenAnswersFromTheCache() = runBlocking {
        // The backend address can be overridden with the xfdm.supabase.url system property.
        val repository = repository(System.getProperty("xfdm.supabase.url", "http://127.0.0.1:54321"))
        val first = repository.checkForUpdate(context()) as UpdateCheckResult.Available
        assertEquals(AppUpdateDecision.None, first.update.decision)
        assertEquals(false, first.fromCache)
        val second = repository.checkForUpdate(context()) as UpdateCheckResult.Available
        // The second automatic check is not sent to the server; it is answered from the stored
        // result.
        assertTrue(second.fromCache)
    }

    @Test
    fun failuresBackOffDoublingAndHoldTheNextCheck() = runBlocking {
        var now = 1_000_000L
        // The clock returns now, which the assertions read as epoch seconds.
        val repository = repository("http://127.0.0.1:9") { now }
        val first = repository.checkForUpdate(context()) as UpdateCheckResult.ServiceUnavailable
        // The first failure holds the next check back by 60 seconds: 1_000_000 + 60 = 1_000_060.
        assertEquals(now + 60, first.nextCheckAtEpochSeconds)
        // while the backoff runs, an automatic check returns the stored retry time
        now += 30
        // 30 seconds in, the automatic check returns a result equal to the first, without a new
        // request.
        assertEquals(first, repository.checkForUpdate(context()))
        // a manual check bypasses the throttle and doubles the delay
        val second = repository.checkForUpdate(context(AppUpdateCheckReason.Manual)) as UpdateCheckResult.ServiceUnavailable
        // The delay doubles to 120 seconds and is counted from the manual check's time: 1_000_030
        // + 120 = 1_000_150.
        assertEquals(now + 120, second.nextCheckAtEpochSeconds)
    }
}
