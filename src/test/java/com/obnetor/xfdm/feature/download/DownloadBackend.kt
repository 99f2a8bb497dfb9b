/*
 * Builds the app's media download graph by hand: the cache, the Media3 download manager, the
 * runtime and the repository. It runs over an in-memory Room database and AccountBackend's
 * Supabase session. Tests construct it, sign in, store an issued envelope, then call runService
 * repeatedly so the queued service intents reach XfdmMediaDownloadService. close comes last. The
 * init block hands this backend's manager to DownloadTestApp, so the service Robolectric creates
 * runs on the same manager the repository enqueues into.
 */
package com.obnetor.xfdm.feature.download

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.cast.usecase.ObserveAnimeDetailUseCase
import app.clienttrust.ClientTrustState
import com.obnetor.xfdm.core.datastore.DataStoreProvider
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.media.auth.MediaAuthorizationCoordinator
import com.obnetor.xfdm.core.media.auth.ServerClock
import com.obnetor.xfdm.core.media.cache.MediaCacheMaintenanceCoordinator
import com.obnetor.xfdm.core.media.cache.MediaCacheModule
import com.obnetor.xfdm.core.media.cache.StableMediaCacheKeyFactory
import com.obnetor.xfdm.core.media.download.DownloadWindowPlanner
import com.obnetor.xfdm.core.media.download.MediaDownloadEntryPoint
import com.obnetor.xfdm.core.media.download.MediaDownloadFactory
import com.obnetor.xfdm.core.media.download.MediaDownloadModule
import com.obnetor.xfdm.core.media.download.MediaDownloadStatusNotifier
import com.obnetor.xfdm.core.media.download.Mp4DownloadContractRegistry
import com.obnetor.xfdm.core.media.download.XfdmMediaDownloadService
import com.obnetor.xfdm.core.network.StatusSource
import com.obnetor.xfdm.core.observability.NoOpBridge
import com.obnetor.xfdm.data.local.download.OfflineDownloadDatabase
import com.obnetor.xfdm.data.repository.download.DefaultOfflineAttachmentSource
import com.obnetor.xfdm.data.repository.download.DownloadReauthorizationLimiter
import com.obnetor.xfdm.data.repository.download.MediaDownloadRepositoryImpl
import com.obnetor.xfdm.data.repository.download.NoOpAcquisitionAuthorizationResolver
import com.obnetor.xfdm.data.repository.download.OfflineAttachmentFileStore
import com.obnetor.xfdm.data.repository.download.RoomOfflineAttachmentCoordinator
import com.obnetor.xfdm.data.supabase.play.AndroidPlaybackRequestFactory
import com.obnetor.xfdm.data.supabase.play.PlaybackResponseParser
import com.obnetor.xfdm.data.supabase.play.SupabasePlaybackRemoteDataSource
import com.obnetor.xfdm.feature.BrowseBackend
import androidx.media3.exoplayer.offline.DownloadService
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import app.session.LoginIdentifier
import com.obnetor.xfdm.core.network.CachingDns
import com.obnetor.xfdm.core.network.NetworkPathMonitor
import com.obnetor.xfdm.data.repository.diagnostics.ConnectivityTransportProbe
import com.obnetor.xfdm.data.repository.diagnostics.DeviceNetworkRepositoryImpl
import okhttp3.Dns
import com.obnetor.xfdm.core.media.download.MediaDownloadRuntimePlan
import com.obnetor.xfdm.data.local.download.MediaCacheGroupEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadCacheGroupEntity
import com.obnetor.xfdm.data.local.download.OfflineDownloadEntity
import com.obnetor.xfdm.data.supabase.play.AndroidMediaDownloadEnvelope
import com.obnetor.xfdm.domain.usecase.download.*
import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase
import com.obnetor.xfdm.feature.profile.AccountBackend
import io.github.jan.supabase.gotrue.auth
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Stands in for the Hilt application only where the system creates a class itself: the download
 * service reaches the download manager through this component, as through the app's graph.
 */
class DownloadTestApp : Application(), GeneratedComponentManager<Any> {
    /**
     * Set only by DownloadBackend's init, and only when the test application is a DownloadTestApp.
     * Reading it before that throws, because the lateinit property is still uninitialized.
     */
    internal lateinit var component: MediaDownloadEntryPoint
    override fun generatedComponent(): Any = component
}

/** The download graph as the app's Hilt modules build it, against the replacement backend. */
class DownloadBackend {
    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One client serves the cache's upstream, the attachment source and the network path monitor.
     */
    private val okHttp = OkHttpClient()
    /**
     * The download runtime and the cache maintenance share this store, so a Wi-Fi only change
     * written here reaches the manager's requirements.
     */
    val preferences = UserPreferencesRepository(DataStoreProvider.getDataStore(context))
    /**
     * Each backend gets a fresh in-memory database, so no download rows carry over between tests.
     * close() releases it.
     */
    val database = Room.inMemoryDatabaseBuilder(context, OfflineDownloadDatabase::class.java).build()
    /** The app's Supabase client and user repository (one session for the downloads, the lease calls and the pages). */
    val account = AccountBackend()
    /**
     * Built on the account's client, postgrest and HTTP client, so download issuing uses the
     * session that signIn opens.
     */
    val remote = SupabasePlaybackRemoteDataSource(
        account.client, account.postgrest, PlaybackResponseParser(), AndroidPlaybackRequestFactory(), account.httpClient,
    )
    /**
     * The same coordinator reauthorizes the upstream requests and is passed to the repository.
     */
    private val authorization = MediaAuthorizationCoordinator(ServerClock())
    /**
     * The cache and the download manager share this provider.
     */
    private val databaseProvider = MediaCacheModule.createDatabaseProvider(context)
    private val sessions = MediaCacheModule.createKeyResolver()
    private val keyFactory = MediaCacheModule.createCacheKeyFactory(sessions)
    /**
     * Both the cache and the download manager fetch through this factory, so every transfer goes
     * through the authorization coordinator.
     */
    private val upstream = MediaCacheModule.createReauthorizingFactory(okHttp, authorization)
    val cache = MediaCacheModule.createSimpleCache(context, upstream, keyFactory, databaseProvider)
    /**
     * The registry and the transfer counter are shared by the download manager and the runtime.
     */
    private val contracts = Mp4DownloadContractRegistry()
    private val counter = MediaDownloadModule.provideNetworkTransferCounter()
    val manager: DownloadManager =
        MediaDownloadModule.provideDownloadManager(context, databaseProvider, cache, upstream, keyFactory, contracts, counter)
    /**
     * The manager is passed as a lambda, so the runtime reads it when it needs it rather than when
     * it is built.
     */
    val runtime = MediaDownloadModule.provideDownloadRuntime(
        context, cache, { manager }, contracts, MediaDownloadStatusNotifier(context), preferences, counter,
    )
    /**
     * The group index goes both to the cache janitor and to the repository.
     */
    private val groups = MediaCacheModule.createGroupIndex(context)
    private val writeGate = MediaCacheModule.createWriteGate()
    private val maintenance = MediaCacheMaintenanceCoordinator(
        context, cache, MediaCacheModule.provideMediaCacheJanitor(groups, sessions, writeGate), preferences,
        MediaCacheModule.provideCacheEventListener(MediaCacheModule.createSourceRegistry(), com.obnetor.xfdm.core.analytics.NoOpAnalyticsTracker),
    )
    /**
     * A separate BrowseBackend database. It backs the detail use case and the attachment source,
     * and close() releases it too.
     */
    private val detailDatabase = BrowseBackend.database()
    private val details = ObserveAnimeDetailUseCase(BrowseBackend.detailRepository(detailDatabase))

    /** The client-trust proof comes from the absent native part, so the session is never verified. */
    private val clientSession = object : StatusSource {
        // forceRefresh is ignored; every call returns the same state.
        override suspend fun fetchStatus(forceRefresh: Boolean): ClientTrustState = ClientTrustState.VerificationUnavailable
    }
    /**
     * Attachments share the download DAO with the repository, so their rows sit in the same
     * in-memory database.
     */
    val attachments = RoomOfflineAttachmentCoordinator(
        database.getOfflineDownloadDao(),
        DefaultOfflineAttachmentSource(BrowseBackend.detailRepository(detailDatabase), remote, okHttp),
        OfflineAttachmentFileStore(context),
    )
    val repository = MediaDownloadRepositoryImpl(
        remote, clientSession, MediaCacheModule.createAllowlist(), database.getOfflineDownloadDao(), runtime,
        MediaDownloadFactory.createStorage(context, cache), DownloadWindowPlanner(), NoOpAcquisitionAuthorizationResolver(),
        groups, maintenance, StableMediaCacheKeyFactory(), attachments,
        NoOpBridge, authorization, DownloadReauthorizationLimiter(),
    )
    /**
     * Stays null until runService meets its first intent, and close() destroys it only if it was
     * created.
     */
    private var service: ServiceController<XfdmMediaDownloadService>? = null

    /** The device network repository as the diagnostics module binds it. */
    val network = DeviceNetworkRepositoryImpl(
        ConnectivityTransportProbe(context),
        NetworkPathMonitor(context, { okHttp }, { okHttp }, CachingDns(Dns.SYSTEM), CachingDns(Dns.SYSTEM)),
    )

    /** Signs a seeded user in (the demo user unless named); gives the user's id. */
    suspend fun signIn(email: String = "demo@xfdm.local", password: String = "demo1234"): String {
        account.users.signIn(LoginIdentifier.Email(email), password)
        // Throws if the sign-in left no current user.
        return account.client.auth.currentUserOrNull()!!.id
    }

    suspend fun signOut() = account.client.auth.signOut()

    /** The downloads page's view model, on the use cases its Hilt module builds over the repository. */
    fun downloadsPage() = MediaDownloadViewModel(
        ObserveDownloadsUseCase(repository), ObserveStorageUseCase(repository), details, ObserveSessionUseCase(account.users),
        ResolveOfflinePlaybackUseCase(repository), DownloadVerifier(repository), PauseDownloadUseCase(repository), ResumeDownloadUseCase(repository),
        RepairDownloadUseCase(repository), DownloadRetryPolicy(repository), DeleteDownloadUseCase(repository), DownloadCache(repository),
        RefreshOfflineLeasesUseCase(repository),
    )

    /**
     * Stores the issued download as issueAndEnqueue does on accepting the envelope (group, download, link
     * rows) and queues it. The app refuses the envelope: the cache contract's names are hidden (blank).
     */
    fun store(envelope: AndroidMediaDownloadEnvelope): String = runBlocking {
        val dao = database.getOfflineDownloadDao()
        val c = envelope.cacheContext
        // For example, episode 101 gives group "episode-101" and the cache key
        // "xfdm-m1/episode-101/0" below.
        val group = "episode-${envelope.episodeId}"
        // One timestamp fills every created, updated and access time of the rows written here.
        val now = System.currentTimeMillis()
        // Each !! throws if the envelope's cache context lacks that field, so nothing is written
        // for such an envelope.
        dao.upsertMediaCacheGroup(
            MediaCacheGroupEntity(group, c.keySchema!!, "mp4", envelope.animeId, envelope.episodeId, c.contentIdentity!!, c.contentRevision!!,
                "source", c.normalizationProfile!!, c.controlledOrigin!!, c.scopePathPrefix!!, "protected", now, envelope.expectedBytes, 0L, now, now),
        )
        // An access scope starting with "sage" is stored as an account-owned download; any other
        // scope is stored as an installation download. The row starts in the "pending" state.
        dao.upsertDownload(
            OfflineDownloadEntity(envelope.serverAttemptId, envelope.animeId, envelope.episodeId, "mp4", "source", c.contentIdentity!!,
                c.contentRevision!!, envelope.expectedBytes,
                if (envelope.accessScope.startsWith("sage")) "sage_account" else "public_installation", envelope.ownerUserId, envelope.installationBinding,
                envelope.leaseId, envelope.leaseIssuedAtEpochMillis, envelope.leaseValidUntilEpochMillis, envelope.leaseDecision,
                "pending", "none", now, now, null, envelope.leaseIssuedAtEpochMillis),
        )
        // Links the download to its group under the "media" role.
        dao.insertCacheGroup(OfflineDownloadCacheGroupEntity(envelope.serverAttemptId, group, "media"))
        // Enqueued only after the rows exist, so any reader of the runtime's progress finds the
        // download row.
        runtime.enqueue(MediaDownloadRuntimePlan(envelope.serverAttemptId, envelope.acquisitionUrl, "xfdm-m1/$group/0", envelope.expectedBytes))
        // The server attempt id is the download id the page's pause, resume and delete calls take.
        envelope.serverAttemptId
    }

    /**
     * Kotlin runs this block after every property above, so the manager already exists when the
     * component is set.
     */
    init {
        // Media3 keeps one manager per service class in a static map; this test brings its own (the play page's tests,
        // which start no download, run on a plain application).
        (DownloadService::class.java.getDeclaredField("downloadManagerHelpers").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        (context as? DownloadTestApp)?.component = object : MediaDownloadEntryPoint, GeneratedComponent {
            override fun getDownloadManager(): DownloadManager = manager
        }
    }

    /** Delivers the commands the app sent to its download service, as the system would. */
    fun runService() {
        // Drains every queued start intent and returns once none is left, so one call delivers all
        // pending commands.
        while (true) {
            val intent: Intent = shadowOf(context as Application).nextStartedService ?: return
            // The controller is created once and reused for later intents, matching the single
            // running instance the system keeps.
            val controller = service ?: Robolectric.buildService(XfdmMediaDownloadService::class.java, intent).create()
                .also { service = it }
            controller.withIntent(intent).startCommand(0, 1)
        }
    }

    fun close() {
        // The service is stopped before the databases it may still touch are closed.
        service?.destroy()
        database.close()
        detailDatabase.close()
    }
}
