/*
 * Builds, without Hilt, the network, auth, client-trust, user, profile, payment and ad-free
 * repositories that member tests use. They sit either on a fresh Supabase client or on the client,
 * HTTP client and refresher of a given AccountBackend. Most repositories are fields created at
 * construction, while the refresher and the ad-free repository are lazy. The companion gives tests
 * two helpers: await, which steps Robolectric's main looper until a condition holds, and sql,
 * which runs statements against the test database through the psql command-line client.
 */
package com.obnetor.xfdm.feature.member

import com.obnetor.xfdm.data.repository.payment.DefaultPaymentRecoveryCoordinator
import com.obnetor.xfdm.data.repository.payment.PaymentRecoveryStorage
import com.obnetor.xfdm.domain.usecase.payment.CancelOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.CreateOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetMembershipExpiryUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetOrderStatusUseCase
import com.obnetor.xfdm.domain.usecase.payment.GetPaymentMethodsUseCase
import com.obnetor.xfdm.domain.usecase.payment.SyncOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.SyncPaidOrderMembershipUseCase
import com.obnetor.xfdm.domain.usecase.payment.UpdateOrderStateUseCase
import com.obnetor.xfdm.domain.usecase.profile.GetProfileDetailsUseCase
import com.obnetor.xfdm.domain.usecase.profile.ObserveProfilesUseCase
import com.obnetor.xfdm.feature.profile.AccountBackend
import com.obnetor.xfdm.feature.profile.PaymentViewModel
import android.content.Context
import android.os.Looper
import app.permit.PermitStoreFactory
import com.obnetor.xfdm.core.network.DefaultClientSessionProvider
import com.obnetor.xfdm.core.security.NativeAdFreeInstalledKids
import com.obnetor.xfdm.core.security.NativeAdFreePermitVerifier
import com.obnetor.xfdm.data.repository.adfree.AdFreePermitRepositoryImpl
import com.obnetor.xfdm.data.repository.adfree.AndroidAdFreeClock
import com.obnetor.xfdm.data.supabase.adfree.AdFreePermitRequestFactory
import com.obnetor.xfdm.data.supabase.adfree.AdFreePermitResponseParser
import com.obnetor.xfdm.data.supabase.adfree.SupabaseAdFreePermitRemoteDataSource
import com.obnetor.xfdm.domain.usecase.adfree.AdFreeReconciler
import com.obnetor.xfdm.domain.usecase.adfree.AdFreeSyncThrottle
import com.obnetor.xfdm.domain.usecase.adfree.ClockResolver
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ApplicationProvider
import com.obnetor.appupdate.SecurityConfigModule
import com.obnetor.xfdm.core.datastore.DataStoreProvider
import com.obnetor.xfdm.core.datastore.clienttrust.DataStoreClientTrustSessionStore
import com.obnetor.xfdm.core.datastore.clienttrust.NoBackupInstallationIdFileStore
import com.obnetor.xfdm.core.network.AuthSessionRefresher
import com.obnetor.xfdm.core.network.SupabaseNetworkModule
import com.obnetor.xfdm.core.observability.NoOpBridge
import com.obnetor.xfdm.core.security.DefaultClientTrustProofClient
import com.obnetor.xfdm.data.repository.clienttrust.ClientTrustRepositoryImpl
import com.obnetor.xfdm.data.repository.clienttrust.SystemClock
import com.obnetor.xfdm.data.repository.payment.PaymentRepositoryImpl
import com.obnetor.xfdm.data.repository.profile.ProfileRepositoryImpl
import com.obnetor.xfdm.data.repository.user.UserRepositoryImpl
import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.data.supabase.clienttrust.ClientTrustResponseParser
import com.obnetor.xfdm.data.supabase.clienttrust.SupabaseClientTrustRemoteDataSource
import com.obnetor.xfdm.data.supabase.payment.PaymentResponseParser
import com.obnetor.xfdm.data.supabase.payment.SupabasePaymentRemoteDataSource
import com.obnetor.xfdm.data.supabase.profile.ProfileResponseParser
import com.obnetor.xfdm.data.supabase.profile.SupabaseProfileRemoteDataSource
import com.obnetor.xfdm.data.supabase.user.AuthResponseMapper
import com.obnetor.xfdm.data.supabase.user.SupabaseUserRemoteDataSource
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.builtin.Email
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant
import javax.inject.Provider
import kotlinx.coroutines.runBlocking

/**
 * The membership chain as the Hilt modules join it (SupabaseNetworkModule and this area's bindings), on a fresh session
 * or on [account]'s (the profile route's view models on one sign-in).
 */
class MemberBackend(account: AccountBackend? = null) {
    /**
     * The Robolectric application context, used by every DataStore and file store below.
     */
    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One OkHttp client built from the module's settings, host pool and DNS. It backs both clients
     * created here when no account is given.
     */
    private val okHttp = SupabaseNetworkModule.createEndpointClient(
        SupabaseNetworkModule.createHostPool(SupabaseNetworkModule.provideSettings(context)), SupabaseNetworkModule.createDns())
    /**
     * The Provider reads refresher only when called, so the clients can be built before the
     * refresher that depends on them.
     */
    private val refresherProvider: Provider<AuthSessionRefresher> = Provider { refresher }
    val client = account?.client ?: SupabaseNetworkModule.provideSupabaseClient(context, okHttp, refresherProvider)
    val httpClient = account?.httpClient ?: SupabaseNetworkModule.provideHttpClient(okHttp, refresherProvider)
    /**
     * Lazy, so client and httpClient are assigned before it is built. With an account, that
     * account's refresher is reused instead.
     */
    val refresher: AuthSessionRefresher by lazy { account?.refresher ?: AuthSessionRefresher(client, httpClient) }
    val dataStore = DataStoreProvider.getDataStore(context)
    /**
     * Client trust wired with the app config module's security policy, the system clock and a
     * no-op observability bridge.
     */
    val clientTrust = ClientTrustRepositoryImpl(
        SupabaseClientTrustRemoteDataSource(client, refresher, ClientTrustResponseParser(), httpClient),
        DataStoreClientTrustSessionStore(dataStore, NoBackupInstallationIdFileStore(context)),
        DefaultClientTrustProofClient(context), SecurityConfigModule.INSTANCE.provideSecurityPolicy(), SystemClock.INSTANCE, NoOpBridge)
    val users = UserRepositoryImpl(
        SupabaseUserRemoteDataSource(client, refresher, client.postgrest, AuthResponseMapper(), httpClient, AvatarPublicUrlResolver(client)),
        clientTrust, null, null, null, NoOpBridge, Unit)
    /**
     * The profile repository is built on the users repository above.
     */
    val profiles = ProfileRepositoryImpl(
        SupabaseProfileRemoteDataSource(client, refresher, client.postgrest, ProfileResponseParser(), httpClient),
        users, { null }, { Instant.now() }, null, null, NoOpBridge, Unit)
    val payments = PaymentRepositoryImpl(
        SupabasePaymentRemoteDataSource(client, refresher, AuthResponseMapper(), PaymentResponseParser(), httpClient), dataStore)

    /**
     * A second session store over the same DataStore and installation-id file as the one inside
     * clientTrust. It is handed only to the ad-free repository.
     */
    val clientTrustStore = DataStoreClientTrustSessionStore(dataStore, NoBackupInstallationIdFileStore(context))
    /**
     * Lazy, so the permit store and native verifier are created only when a test or the payment
     * view model first reads this property.
     */
    internal val adFree by lazy {
        AdFreePermitRepositoryImpl(
            SupabaseAdFreePermitRemoteDataSource(client, AdFreePermitRequestFactory(), AdFreePermitResponseParser(), httpClient),
            NativeAdFreePermitVerifier(), NativeAdFreeInstalledKids(), PermitStoreFactory.createStore(context),
            DefaultClientSessionProvider(clientTrust), clientTrustStore, users, AndroidAdFreeClock(context),
            AdFreeSyncThrottle(), ClockResolver(), AdFreeReconciler())
    }

    /**
     * Each call returns a new PaymentViewModel with its own recovery coordinator over the shared
     * payments repository and DataStore. Passing adFree to the paid-order sync creates the ad-free
     * repository if nothing has yet.
     */
    internal fun paymentViewModel(): PaymentViewModel {
        val recovery = DefaultPaymentRecoveryCoordinator(payments, PaymentRecoveryStorage(dataStore))
        return PaymentViewModel(
            CreateOrderUseCase(payments), UpdateOrderStateUseCase(payments), CancelOrderUseCase(payments),
            GetProfileDetailsUseCase(profiles), GetMembershipExpiryUseCase(payments), GetOrderStatusUseCase(payments),
            GetPaymentMethodsUseCase(payments), SyncOrderUseCase(recovery), SyncPaidOrderMembershipUseCase(recovery, adFree),
            ObserveProfilesUseCase(profiles),
        )
    }

    /**
     * Email and password sign-in that blocks the test thread until the auth call completes.
     */
    fun signIn(email: String, password: String) = runBlocking {
        client.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
    }

    fun signOut() = runBlocking { client.auth.signOut() }

    companion object {
        /** Runs the main looper, its clock advanced [stepMillis] a turn, until [done] holds (view models poll on the main dispatcher). */
        fun <T> await(read: () -> T, stepMillis: Long = 500, timeoutMillis: Long = 20_000, done: (T) -> Boolean): T {
            // The deadline is in real time, while each turn advances the looper's own clock by
            // stepMillis. The defaults are 20 s and 500 ms.
            val deadline = System.currentTimeMillis() + timeoutMillis
            // Only changes between consecutive values are kept, so a timeout shows the last four
            // distinct states rather than every poll.
            val seen = mutableListOf<T>()
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
                val value = read()
                if (done(value)) return value
                if (seen.lastOrNull() != value) seen += value
                check(System.currentTimeMillis() < deadline) { "timed out; values seen: ${seen.takeLast(4)}" }
                // A short real sleep lets work on other threads, such as network calls, progress
                // between looper turns.
                Thread.sleep(20)
            }
        }

        /**
         * Test-side changes to the replacement backend's data (an order marked paid, a membership granted), through psql as
         * stubs/server/run sets it up; [values] are bound as psql variables.
         */
        fun sql(statement: String, vararg values: Pair<String, String>) {
            // System properties can override the host and port. ON_ERROR_STOP makes a failing
            // statement end psql with a nonzero exit status.
            val command = mutableListOf("psql", "-h", System.getProperty("xfdm.server.state") ?: "/tmp/xfdm-server", "-p", System.getProperty("xfdm.pg.port") ?: "54329", "-U", "postgres", "-q", "-v", "ON_ERROR_STOP=1")
            // Each pair becomes a psql variable, which statements use as :'name' so the value is
            // quoted as a literal.
            values.forEach { (name, value) -> command += listOf("-v", "$name=$value") }
            // The database name goes last. stderr is merged into stdout so any error text reaches
            // the check message.
            val process = ProcessBuilder(command + "xfdm").redirectErrorStream(true).start()
            // Appends a semicolon and closes stdin, so psql runs the one statement and exits.
            process.outputStream.use { it.write("$statement;\n".toByteArray()) }
            // All output is read before waitFor, so psql cannot stall writing into a full pipe.
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { output }
        }
    }
}
