/*
 * Builds the app's shared networking stack as Hilt singletons: DNS resolvers, several OkHttp
 * clients, a Ktor HttpClient and the Supabase client with its Auth, Postgrest, Realtime and
 * Storage plugins. Setting the url system property switches each resolver to system DNS and
 * empties the fallback host lists. Names resolve through DoH resolvers, then FallbackDns, then
 * CachingDns, and feed the OkHttp clients. The unqualified OkHttpClient adds an interceptor that
 * can move requests between hosts in a SupabaseHostPool. That client is the engine for both the
 * Ktor and the Supabase client, so they share its dispatcher limits and endpoint switching.
 */
package com.obnetor.xfdm.core.network

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.createSupabaseClient
import javax.inject.Named
import javax.inject.Singleton
import com.obnetor.appupdate.XfdmImageOkHttpClient
import com.russhwolf.settings.Settings
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.gotrue.SettingsCodeVerifierCache
import io.github.jan.supabase.gotrue.SettingsSessionManager
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.PropertyConversionMethod
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage
import io.github.jan.supabase.storage.resumable.MemoryResumableCache
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.inject.Provider
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.dnsoverhttps.DnsOverHttps

@Module
@InstallIn(SingletonComponent::class)
object SupabaseNetworkModule {

    /**
     * 显式设置 HTTP 协议版本，只使用 HTTP/1.1。
     */
    internal val protocols: List<Protocol> = listOf(Protocol.HTTP_1_1)

    /** 限制并发度 */
    @Provides
    @Singleton
    @XfdmImageOkHttpClient
    fun withDispatcherLimits(okHttpClient: OkHttpClient): OkHttpClient =
        okHttpClient.newBuilder()
            .dispatcher(
                Dispatcher().apply {
                    // Allows 12 requests in flight overall and 6 per host. A new Dispatcher is
                    // needed because newBuilder would otherwise share the injected client's
                    // dispatcher and its limits.
                    maxRequests = 12
                    maxRequestsPerHost = 6
                },
            )
            .build()

    /**
     * header() replaces any User-Agent already on the request rather than adding a second one.
     */
    private val userAgentInterceptor = Interceptor {
        it.proceed(
            it.request().newBuilder().header("User-Agent", "xfdm-next app").build(),
        )
    }

    /** 阿里 DoH 解析器，首次使用时才创建 */
    val aliDohDns: Dns by lazy(::createAliDohDns)

    /** 构建阿里 DoH 解析器 */
    private fun createAliDohDns(): Dns {
        // DoH queries run on a separate short-timeout client that uses system DNS, so looking up
        // the DoH server never goes back through this resolver.
        val bootstrapClient = createBootstrapClient()
        // The bootstrap hosts are given as literal addresses, so reaching the DoH server needs no
        // name lookup. Queries are sent by POST and also ask for IPv6 results.
        return DnsOverHttps.Builder()
            .client(bootstrapClient)
            .url("https://dns.alidns.com/dns-query".toHttpUrl())
            .bootstrapDnsHosts(
                InetAddress.getByName("223.5.5.5"),
                InetAddress.getByName("223.6.6.6"),
            )
            .includeIPv6(true)
            .post(true)
            .build()
    }

    /** 构建 doh.pub DNS-over-HTTPS 解析器 */
    private fun buildDohPubDns(): Dns =
        DnsOverHttps.Builder()
            .client(createBootstrapClient())
            .url("https://doh.pub/dns-query".toHttpUrl())
            .includeIPv6(true)
            .post(true)
            .build()

    /** Supabase 主域名 */
    val baseUrl: String
        get() = (System.getProperty("xfdm.supabase.url") ?: "https://api.anime-app.example").trim()

    /** Supabase Publishable Key */
    @get:Provides
    @get:Named("supabase_publishable_key")
    val publishableKey: String
        get() = (System.getProperty("xfdm.supabase.key") ?: "sb_publishable_YOUR_PUBLISHABLE_KEY").trim()

    /** wxconnect Worker 域名 */
    @get:Provides
    @get:Named("wxconnect_public_base_url")
    val wxConnectWorkerBaseUrl: String
        get() = (System.getProperty("xfdm.supabase.url") ?: "https://wxconnect.worker-host.example").trim()

    /** 由系统属性 xfdm.supabase.url 指向替代服务器时为 true：此时只用系统 DNS，不用备用端点。 */
    val isOverridden: Boolean
        get() = System.getProperty("xfdm.supabase.url") != null

    /**
     * 为解析结果增加缓存。
     */
    @Provides
    @Singleton
    @Named("playback_dns")
    fun createCachedDns(dns: Dns): CachingDns = CachingDns(dns)

    /**
     * 创建 DNS 解析器：阿里 DoH，失败时回退到 doh.pub，并使用 [CachingDns] 缓存解析结果
     */
    @Provides
    @Singleton
    fun createDns(): CachingDns =
        CachingDns(if (isOverridden) Dns.SYSTEM else FallbackDns(aliDohDns, buildDohPubDns()))

    /** 阿里 DoH，失败时回退到系统 DNS */
    @Provides
    @Singleton
    fun createAliFallbackDns(): Dns = if (isOverridden) Dns.SYSTEM else FallbackDns(aliDohDns, Dns.SYSTEM)

    /**
     * Injected under its name, this client gets the unqualified Dns from createAliFallbackDns.
     * createEndpointClient calls it directly with the CachingDns instead.
     */
    @Provides
    @Singleton
    @Named("diagnostics_http_client")
    fun createDnsClient(dns: Dns): OkHttpClient =
        OkHttpClient.Builder()
            .dns(dns)
            .addInterceptor(userAgentInterceptor)
            .build()

    /**
     * 创建只使用 HTTP/1.1 的 OkHttpClient
     */
    @Provides
    @Singleton
    @Named("playback_http_client")
    fun createProtocolClient(@Named("playback_dns") dns: CachingDns): OkHttpClient =
        OkHttpClient.Builder()
            .dns(dns)
            .protocols(protocols)
            .build()
    /**
     * 创建支持端点切换的 OkHttpClient
     *
     * 探测用客户端使用独立调度器与 4s callTimeout。
     */
    @Provides
    @Singleton
    fun createEndpointClient(
        endpointPool: SupabaseHostPool,
        dns: CachingDns,
    ): OkHttpClient {
        // Probes and real calls share the user-agent interceptor and the same DNS cache.
        val baseClient = createDnsClient(dns)

        // Probe calls get their own Dispatcher, so they are counted apart from the main client's
        // limits. The 4000 ms call timeout bounds each health check.
        val probeClient =
            baseClient.newBuilder()
                .dispatcher(Dispatcher())
                .callTimeout(4000, TimeUnit.MILLISECONDS)
                .build()
        // EndpointRace receives the pool and a per-host reachability check. How it picks among
        // hosts is decided inside EndpointRace.
        val endpointRace =
            EndpointRace(
                pool = endpointPool,
                probe = createHostChecker(probeClient),
            )
        // The new Dispatcher allows 16 calls overall and 6 per host. Application interceptors run
        // in the order they are added, so AuthEndpointInterceptor runs after the user-agent
        // interceptor.
        return baseClient.newBuilder()
            .dispatcher(
                Dispatcher().apply {
                    maxRequests = 16
                    maxRequestsPerHost = 6
                },
            )
            .addInterceptor(
                AuthEndpointInterceptor(
                    pool = endpointPool,
                    race = endpointRace,
                ),
            )
            .build()
    }

    /**
     * DoH 引导用 OkHttpClient：使用系统 DNS 与短超时。
     */
    private fun createBootstrapClient(): OkHttpClient =
        OkHttpClient.Builder()
            .dns(Dns.SYSTEM)
            .connectTimeout(2000, TimeUnit.MILLISECONDS)
            .callTimeout(3000, TimeUnit.MILLISECONDS)
            .build()

    /**
     * Wraps the probe client in a host-to-Boolean function that EndpointRace can call for each
     * host.
     */
    private fun createHostChecker(client: OkHttpClient): (String) -> Boolean =
        { host -> isHostReachable(client, host) }

    /** 请求该主机的 /auth/v1/health，收到任何响应即视为可达 */
    private fun isHostReachable(
        client: OkHttpClient,
        host: String,
    ): Boolean {
        val url =
            baseUrl.toHttpUrl().newBuilder()
                .host(host)
                .encodedPath("/auth/v1/health")
                .build()
        val request =
            Request.Builder()
                .url(url)
                .header("apikey", publishableKey)
                .build()
        return try {
            // Any HTTP response counts as reachable, error statuses included. The body is never
            // read, so the response is closed at once to release the connection.
            client.newCall(request).execute().close()
            true
        } catch (_: IOException) {
            // Only an IOException, which includes timeouts, marks the host unreachable. Any other
            // exception reaches the caller.
            false
        }
    }

    /**
     * 创建带读请求重试与会话恢复的 Ktor HttpClient
     */
    @Provides
    @Singleton
    fun provideHttpClient(
        okHttpClient: OkHttpClient,
        refresher: Provider<AuthSessionRefresher>,
    ): HttpClient =
        HttpClient(OkHttp) {
            engine {
                // Ktor runs on the endpoint-switching OkHttpClient, so its requests also get the
                // dispatcher limits, the user agent and host switching.
                preconfigured = okHttpClient
            }
            installSupabaseReadResilience(baseUrl)
            // refresher.get() runs only when the plugin asks for a token, not when this client is
            // built.
            install(SessionRecoveryPlugin) {
                supabaseUrl = baseUrl
                apiKey = publishableKey
                sessionRefresher = { token, force -> refresher.get().validAccessToken(token, force) }
            }
        }

    /**
     * This Settings binding backs createHostPool's endpoint persistence.
     */
    @Provides
    @Singleton
    fun provideSettings(@ApplicationContext context: Context): Settings = SessionSettingsFactory.createSettings(context)

    /**
     * 创建 SupabaseClient。
     */
    @OptIn(SupabaseInternal::class)
    @Provides
    @Singleton
    fun provideSupabaseClient(
        @ApplicationContext context: Context,
        okHttpClient: OkHttpClient,
        refresher: Provider<AuthSessionRefresher>,
    ): SupabaseClient {
        // Session storage and code verifier storage both use this Settings instance.
        val settings = SessionSettingsFactory.createSettings(context)
        return createSupabaseClient(baseUrl, publishableKey) {
            httpEngine =
                OkHttp.create {
                    preconfigured = okHttpClient
                }
            install(Auth) {
                // Auto refresh and lifecycle callbacks are off; the sessionRefresher passed to
                // SessionRecoveryPlugin below is the refresh path configured here.
                alwaysAutoRefresh = false
                enableLifecycleCallbacks = false
                scheme = "xfdm"
                host = "auth"
                // The session and the PKCE code verifier are stored under keys that storageKey
                // derives from the same project string, each with its own suffix.
                sessionManager =
                    SettingsSessionManager(
                        settings = settings,
                        key = SessionSettingsFactory.storageKey("https://project-ref.supabase-host.example", "session"),
                    )
                codeVerifierCache =
                    SettingsCodeVerifierCache(
                        settings = settings,
                        key =
                            SessionSettingsFactory.storageKey(
                                "https://project-ref.supabase-host.example",
                                "supabase_code_verifier",
                            ),
                    )
            }
            // Gives the Supabase client's own HTTP client the same read resilience and session
            // recovery as the standalone Ktor client.
            httpConfig {
                installSupabaseReadResilience(baseUrl)
                install(SessionRecoveryPlugin) {
                    supabaseUrl = baseUrl
                    apiKey = publishableKey
                    sessionRefresher = { token, force -> refresher.get().validAccessToken(token, force) }
                }
            }
            install(Postgrest) {
                defaultSchema = "public"
                // Postgrest column names follow each property's @SerialName instead of a naming
                // conversion.
                propertyConversionMethod = PropertyConversionMethod.SERIAL_NAME
            }
            install(Realtime) {
                // Realtime websockets open through the same OkHttpClient, wrapped by
                // ResilientRealtimeWebsocketFactory.
                websocketFactory = ResilientRealtimeWebsocketFactory(webSocketFactory = okHttpClient)
            }
            install(Storage) {
                resumable =
                    Storage.Config.Resumable().apply {
                        // Resumable upload state is held only in memory, so it is lost when the
                        // process ends.
                        cache = MemoryResumableCache()
                    }
            }
        }
    }

    /** The client-trust session every protected call asks for. */
    @Provides
    fun provideClientSession(provider: DefaultClientSessionProvider): StatusSource = provider

    /**
     * 从 SupabaseClient 提取 Postgrest。
     */
    @Provides
    @Singleton
    fun providePostgrest(client: SupabaseClient): Postgrest = client.postgrest

    /**
     * 创建端点池：主域名、内置端点列表、上次可用端点与远程端点列表；解析成功的端点写回设置。
     */
    @Provides
    @Singleton
    fun createHostPool(settings: Settings): SupabaseHostPool {
        // The primary host is only the host part of baseUrl. toHttpUrl throws if the url is
        // malformed.
        val baseHosts = baseUrl.toHttpUrl().host
        // Each built-in entry is parsed separately, and an entry that fails to parse is dropped
        // instead of failing the whole pool.
        val buildTimeHosts = if (isOverridden) emptyList() else
            "https://supa.anime-app.example,https://api2.anime-mirror.example,https://project-ref.backup-host.example"
                .split(',')
                .mapNotNull { url ->
                    runCatching { url.trim().toHttpUrl().host }.getOrNull()
                }
        // When overridden, lastGood is null even if a host was saved.
        val lastGood = settings.getStringOrNull("supabase_endpoint_last_good").takeUnless { isOverridden }
        // The remote list is stored as comma-separated text. For example, "a, ,b" splits to "a", "
        // ", "b", trims to "a", "", "b", and the filter leaves [a, b].
        val remoteList = if (isOverridden) emptyList() else
            settings.getStringOrNull("supabase_endpoint_remote_list")?.split(',')?.map {
                it.trim()
            }?.filter {
                it.isNotEmpty()
            } ?: emptyList()
        // persistCurrent writes to the same key read above, so the host it stores becomes
        // persistedHost the next time the pool is built.
        return SupabaseHostPool(
            primaryHost = baseHosts,
            bakedFallbackHosts = buildTimeHosts,
            persistedHost = lastGood,
            initialRemoteHosts = remoteList,
            persistCurrent = { settings.putString("supabase_endpoint_last_good", it) },
        )
    }
}
