package com.obnetor.xfdm.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.obnetor.xfdm.core.observability.NoOpBridge
import com.obnetor.xfdm.core.ui.component.XfdmErrorDiagnosticsViewModel
import com.obnetor.xfdm.data.repository.diagnostics.ConnectivityTransportProbe
import com.obnetor.xfdm.data.repository.status.StatusRepositoryImpl
import com.obnetor.xfdm.data.status.LookglassStatusRemoteDataSource
import com.obnetor.xfdm.data.status.StatusClientConfig
import com.obnetor.xfdm.data.status.StatusResponseParser
import com.obnetor.xfdm.domain.usecase.status.GetServiceStatusUseCase
import com.obnetor.xfdm.feature.BrowseBackend
import com.obnetor.xfdm.data.repository.diagnostics.DiagnosticsFactory
import com.obnetor.xfdm.data.repository.diagnostics.NetworkDiagnosticsRepositoryImpl
import com.obnetor.xfdm.data.repository.diagnostics.OkHttpDnsProbe
import com.obnetor.xfdm.data.repository.diagnostics.OkHttpReachabilityProbe
import com.obnetor.xfdm.domain.model.diagnostics.DiagnosticOutcome
import com.obnetor.xfdm.domain.model.diagnostics.DiagnosticVerdict
import com.obnetor.xfdm.domain.model.diagnostics.NetworkTransport
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Diagnostics, endpoint failover and network-change handling against the replacement backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NetworkJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Only the port of baseUrl is used; the tests pick their own loopback host for it.
     */
    private val port = java.net.URI(SupabaseNetworkModule.baseUrl).port

    /**
     * Replaces the active network's capabilities with one transport plus INTERNET and VALIDATED,
     * Wi-Fi by default.
     */
    private fun online(transport: Int = NetworkCapabilities.TRANSPORT_WIFI) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    /** The diagnostics run as DiagnosticsFactory binds it, over the app's endpoint pool. */
    private fun diagnostics(pool: SupabaseHostPool) = NetworkDiagnosticsRepositoryImpl(
        ConnectivityTransportProbe(context),
        OkHttpDnsProbe(SupabaseNetworkModule.createAliFallbackDns()),
        OkHttpReachabilityProbe(
            SupabaseNetworkModule.createDnsClient(Dns.SYSTEM), pool,
            DiagnosticsFactory.authHealthUrl(), SupabaseNetworkModule.publishableKey,
        ),
        DiagnosticsFactory.healthUrl(),
    )

    /** The error screens' diagnostics host: its view model runs the check and reads the service status strip. */
    @Test
    fun diagnosticsFromTheErrorScreenReachTheBackend() {
        online()
        val pool = SupabaseNetworkModule.createHostPool(SupabaseNetworkModule.provideSettings(context))
        val status = StatusRepositoryImpl(LookglassStatusRemoteDataSource(
            StatusClientConfig.provideStatusClient(context, OkHttpClient()), StatusClientConfig.provideStatusKey(), StatusResponseParser()), NoOpBridge)
        val errorScreen = XfdmErrorDiagnosticsViewModel(diagnostics(pool), GetServiceStatusUseCase(status), context, NoOpBridge)
        // run starts the check and refreshMonitors fetches the status strip; both results are read
        // by polling the view model's flows.
        errorScreen.run()
        errorScreen.refreshMonitors()
        // Polls until a result exists and is past Running, so the checks see the final verdict.
        val last = BrowseBackend.await({ errorScreen.diagnostics.value }) { it != null && it.verdict != DiagnosticVerdict.Running }!!
        assertEquals(DiagnosticVerdict.AllHealthy, last.verdict)
        assertEquals(NetworkTransport.Wifi, last.transport)
        assertEquals(200, last.apiStatusCode)
        assertTrue(BrowseBackend.await({ errorScreen.monitors.value }) { it.isNotEmpty() }.any { it.id == "playback" })
    }

    @Test
    fun diagnosticsStopAtTheFirstFailedStep() = runBlocking {
        // the backend's host does not answer: the API step fails
        online()
        val dead = diagnostics(SupabaseHostPool("127.0.0.2", emptyList())).run().toList().last()
        assertEquals(DiagnosticVerdict.ServiceUnavailable, dead.verdict)
        // No HTTP response arrived, so there is no status code to report.
        assertEquals(null, dead.apiStatusCode)
        // no usable network: the later steps are skipped
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        val offline = diagnostics(SupabaseHostPool("127.0.0.1", emptyList())).run().toList().last()
        assertEquals(DiagnosticVerdict.DeviceOffline, offline.verdict)
        // drop(1) leaves out the first step, the transport check itself; every later step is
        // expected to be Skipped.
        assertTrue(offline.steps.drop(1).all { it.outcome == DiagnosticOutcome.Skipped })
    }

    @Test
    fun requestsFailOverToTheNextEndpointAndRememberIt() {
        var persisted: String? = null
        // the primary endpoint is down, the next one in pool order is the replacement backend
        val pool = SupabaseHostPool("127.0.0.2", listOf("127.0.0.3", "127.0.0.1"), persistCurrent = { persisted = it })
        assertEquals(listOf("127.0.0.2", "127.0.0.3", "127.0.0.1"), pool.orderedHosts())
        val client = OkHttpClient.Builder().addInterceptor(AuthEndpointInterceptor(pool)).build()
        val response = client.newCall(Request.Builder().url("http://127.0.0.2:$port/auth/v1/health").build()).execute()
        assertEquals(200, response.use { it.code })
        assertEquals("127.0.0.1", persisted)
        // The working host moves to the front and the others keep their relative order.
        assertEquals(listOf("127.0.0.1", "127.0.0.2", "127.0.0.3"), pool.orderedHosts())
        // remote endpoint lists go first; invalid entries are dropped, an all-invalid list changes nothing
        pool.updateRemoteHosts(listOf("https://bad", " 127.0.0.4 "))
        assertEquals(listOf("127.0.0.1", "127.0.0.4", "127.0.0.2", "127.0.0.3"), pool.orderedHosts())
        pool.updateRemoteHosts(listOf("bad host"))
        assertEquals(4, pool.hostCount())
        // the refresher asks this machine's resolver for each source's TXT list; with the hidden prefix blank no host parses
        val answered = mutableListOf<String>()
        // Records host:port/path of each successful request, to show which sources the refresher
        // queried.
        val resolver = OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(chain.request()).also { if (it.isSuccessful) answered += "${chain.request().url.host}:${chain.request().url.port}${chain.request().url.encodedPath}" }
        }.build()
        runBlocking { SupabaseEndpointRefresher(pool, { resolver }, SupabaseNetworkModule.provideSettings(context)).refresh() }
        // Three successful lookups, all to /resolve on this machine; the pool still holds four
        // hosts because none of the answers added one.
        assertEquals(List(3) { "127.0.0.1:$port/resolve" }, answered)
        assertEquals(4, pool.hostCount())
    }

    @Test
    fun networkChangeDropsCachedDnsAndConnections() = runBlocking {
        online()
        val lookups = AtomicInteger()
        val counting = object : Dns {
            override fun lookup(hostname: String): List<InetAddress> = lookups.incrementAndGet().let { Dns.SYSTEM.lookup(hostname) }
        }
        // CachingDns wraps the counting resolver, so a repeated request to the same host should
        // not reach counting.lookup.
        val dns = CachingDns(counting)
        val client = OkHttpClient.Builder().dns(dns).build()
        // The same client and resolver back the monitor, so anything it clears shows up in
        // client's pool and in lookups.
        val monitor = NetworkPathMonitor(context, { client }, { client }, dns, CachingDns(Dns.SYSTEM))
        monitor.registerNetworkCallback()
        val health = Request.Builder().url("http://localhost:$port/auth/v1/health").build()
        client.newCall(health).execute().close()
        client.newCall(health).execute().close()
        // Two calls, one lookup and one pooled connection: the second call reused both.
        assertEquals(1, lookups.get())
        assertEquals(1, client.connectionPool.connectionCount())
        val callback = shadowOf(connectivity).networkCallbacks.single()
        val first = connectivity.activeNetwork!!
        val caps = connectivity.getNetworkCapabilities(first)!!
        callback.onCapabilitiesChanged(first, caps)
        // a switch to another network drops both, and its return after a loss signals a reset
        val other = org.robolectric.shadows.ShadowNetwork.newInstance(42)
        // A network with a different id counts as a switch to another network.
        callback.onCapabilitiesChanged(other, caps)
        assertEquals(0, client.connectionPool.connectionCount())
        client.newCall(health).execute().close()
        // The next request had to look the host up again, so the DNS cache was dropped.
        assertEquals(2, lookups.get())
        callback.onLost(other)
        // Collection starts before the network returns so the reset isn't missed, and yield lets
        // it reach first() before the callback fires; withTimeout fails the test if no reset comes
        // within 5000 ms.
        val reset = async { withTimeout(5_000) { monitor.resetFlow.first() } }
        yield()
        callback.onCapabilitiesChanged(other, caps)
        reset.await()
    }
}
