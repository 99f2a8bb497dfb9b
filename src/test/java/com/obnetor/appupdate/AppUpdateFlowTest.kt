package com.obnetor.appupdate

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import app.clienttrust.ClientTrustState
import app.update.AppUpdate
import com.obnetor.xfdm.core.analytics.NoOpAnalyticsTracker
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.datastore.XfdmAppUpdateChannel
import com.obnetor.xfdm.core.datastore.update.DataStoreAppUpdateStore
import com.obnetor.xfdm.core.observability.NoOpBridge
import com.obnetor.xfdm.core.update.ApkArchiveIdentity
import com.obnetor.xfdm.core.update.ArchiveVerifier
import com.obnetor.xfdm.core.update.DeltaUpdateDownloader
import com.obnetor.xfdm.core.update.SecureUpdateDownloader
import com.obnetor.xfdm.core.update.UpdateArtifactDescriptor
import com.obnetor.xfdm.core.update.UpdateChecker
import com.obnetor.xfdm.core.update.UpdateInstaller
import com.obnetor.xfdm.data.repository.update.AppUpdateRepositoryImpl
import com.obnetor.xfdm.data.supabase.update.AppUpdateResponseParser
import com.obnetor.xfdm.data.supabase.update.SupabaseAppUpdateRemoteDataSource
import com.obnetor.xfdm.domain.model.update.AppUpdateDecision
import com.obnetor.xfdm.domain.repository.SyncToggleRepository
import com.obnetor.xfdm.feature.BrowseBackend
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.postgrest
import java.io.File
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * The update job as the app joins it: coordinator, repository and check context against the
 * replacement backend, then the installation gateway with its real downloaders and installer.
 * The installed version is the one AppModule names (6.0.26 = 60026900), or older ones.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppUpdateFlowTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val url = System.getProperty("xfdm.supabase.url")!!
    private fun dataStore() = Files.createTempDirectory("prefs").toFile().let { dir ->
        PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob())) { File(dir, "p.preferences_pb") }
    }
    private val preferences = UserPreferencesRepository(dataStore())

    private fun coordinator(versionCode: Int, sdkInt: Int = 35): AppUpdateCoordinator {
        val supabase = createSupabaseClient(url, System.getProperty("xfdm.supabase.key")!!) { install(Postgrest) }
        val store = DataStoreAppUpdateStore(dataStore())
        val parser = AppUpdateResponseParser()
        val repository = AppUpdateRepositoryImpl(
            SupabaseAppUpdateRemoteDataSource(supabase.postgrest, parser), store, parser,
            com.obnetor.xfdm.data.repository.update.SystemClock2.INSTANCE, NoOpBridge,
        )
        val installationId = object : UpdateChecker {
            override suspend fun getInstallationId() = "0b1e4a62-3c5d-4e6f-8a9b-0c1d2e3f4a5b"
        }
        val trust = object : SyncToggleRepository {
            override val status = MutableStateFlow<ClientTrustState>(ClientTrustState.NotEstablished)
            override suspend fun establishSession(force: Boolean) = status.value
        }
        return AppUpdateCoordinator(
            release.usecase.CheckAppUpdateUseCase(repository), release.usecase.DismissOptionalUpdateUseCase(repository),
            AndroidAppUpdateCheckContextProvider(installationId, platform(versionCode, sdkInt), preferences),
            trust, SystemClock2.INSTANCE, store, StrictClientTrustPolicy,
        )
    }

    private fun platform(versionCode: Int, sdkInt: Int = 35) =
        AppUpdatePlatformInfo("6.0.26", versionCode, sdkInt, "release", "com.wuerp.ecshop.xfdm")

    /** A step's wait: checks, downloads and installs take seconds on a loaded machine. */
    private fun <T> await(read: () -> T, done: (T) -> Boolean): T = BrowseBackend.await(read, 20_000, done)

    /** Start as MainActivity does it: started, in the foreground, privacy consent given. */
    private fun checkAtStart(coordinator: AppUpdateCoordinator): AppUpdateState {
        coordinator.start(MainScope())
        coordinator.onForeground()
        coordinator.setPrivacyConsent(true)
        return await({ coordinator.uiStateFlow.value }) { it !is AppUpdateState.Checking && it != AppUpdateState.Idle }
    }

    /** The signer PackageManager would read from the official archive; Robolectric cannot parse one. */
    private val signer = "5f".repeat(32)

    private fun gateway(offered: AppUpdate) = AppUpdateInstallationGateway(
        context, SecureUpdateDownloader(context), DeltaUpdateDownloader(context),
        UpdateInstaller(context, ArchiveVerifier({
            ApkArchiveIdentity("com.wuerp.ecshop.xfdm", offered.release!!.versionCode.toLong(), 24, setOf(signer), setOf(signer), false)
        }, setOf(signer))),
        platform(60026900), NoOpAnalyticsTracker, NoOpBridge,
    )

    @Test
    fun optionalUpdateIsOfferedDownloadedVerifiedAndInstalled() {
        val offered = checkAtStart(coordinator(60026900)) as AppUpdateState.OptionalAvailable
        val release = offered.update.release!!
        assertEquals("6.0.27", release.versionName)
        assertTrue(release.patch != null) // a delta is offered; with no installed package file the full one is fetched

        val installer = context.packageManager.packageInstaller
        val created = mutableListOf<String?>()
        val finished = mutableListOf<Boolean>()
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) { created += installer.getSessionInfo(sessionId)?.appPackageName }
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
            override fun onFinished(sessionId: Int, success: Boolean) { finished += success }
        }, Handler(Looper.getMainLooper()))
        val gateway = gateway(offered.update)
        gateway.start(offered.update)
        // the unknown-sources permission is asked for first, then the install goes on
        await({ gateway.state.value }) { it is UpdateState.AwaitingPermission }
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        gateway.onPermissionSettingsReturned()
        // the verified package is written into a PackageInstaller session and committed; Robolectric's
        // installer finishes the session at once (its status broadcast carries no status code)
        await({ finished.toList() }) { it.isNotEmpty() }
        assertEquals(listOf("com.wuerp.ecshop.xfdm"), created)
        assertEquals(true, finished.first())
    }

    @Test
    fun deltaIsAppliedToTheInstalledPackageAndATamperedPatchIsRefused() {
        val offered = checkAtStart(coordinator(60026900)) as AppUpdateState.OptionalAvailable
        // the installed package (6.0.26) lies where PackageManager says, as on a device
        val base = File(context.filesDir, "base.apk").apply { writeBytes(URL("$url/android/releases/xfdm-6.0.26.apk").readBytes()) }
        context.applicationInfo.sourceDir = base.path
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.sourceDir = base.path
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // with the full package gone from the server, only a patched package can reach the installer
        val deltaOnly = offered.update.release!!.copy(apkUrl = "$url/android/releases/missing.apk")
        val tampered = offered.update.copy(release = deltaOnly.copy(patch = deltaOnly.patch!!.copy(patchSha256 = "0".repeat(64))))
        val refused = gateway(tampered).apply { start(tampered) }
        await({ refused.state.value }) { it is UpdateState.Failed }
        assertTrue(context.packageManager.packageInstaller.allSessions.isEmpty())

        val installer = context.packageManager.packageInstaller
        val created = mutableListOf<String?>()
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) { created += installer.getSessionInfo(sessionId)?.appPackageName }
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
            override fun onFinished(sessionId: Int, success: Boolean) = Unit
        }, Handler(Looper.getMainLooper()))
        val update = offered.update.copy(release = deltaOnly)
        gateway(update).start(update)
        // the patch stand-in rebuilt 6.0.27 from 6.0.26; the downloader checked its digest before the install
        assertEquals(listOf("com.wuerp.ecshop.xfdm"), await({ created.toList() }) { it.isNotEmpty() })
    }

    @Test
    fun downloadClosedAfterItsLastByteIsVerifiedNotRefetched() {
        val release = (checkAtStart(coordinator(60026900)) as AppUpdateState.OptionalAvailable).update.release!!
        val descriptor = UpdateArtifactDescriptor(release.releaseId.toLong(), release.apkUrl, release.apkSizeBytes,
            release.apkSha256, "com.wuerp.ecshop.xfdm", release.versionCode.toLong(), release.minimumSdk!!)
        // every byte reached the part file, then the app closed before the package was checked
        val stem = File(context.noBackupFilesDir, "updates/release-${descriptor.releaseId}-${descriptor.versionCode}").apply { parentFile!!.mkdirs() }
        File("${stem.path}.apk.part").writeBytes(URL(release.apkUrl).readBytes())
        java.util.Properties().apply {
            setProperty("url", descriptor.downloadUrl); setProperty("size", descriptor.apkSizeBytes.toString())
            setProperty("sha256", descriptor.normalizedSha256)
        }.let { state -> File("${stem.path}.properties").outputStream().use { state.store(it, null) } }
        val artifact = runBlocking { SecureUpdateDownloader(context).download(descriptor) {} }
        assertEquals(descriptor.apkSizeBytes, artifact.file.length())
    }

    @Test
    fun tamperedPackageIsRefusedThenRetriedAndCancelled() {
        val offered = checkAtStart(coordinator(60026900)) as AppUpdateState.OptionalAvailable
        val release = offered.update.release!!
        // the package the server hands out no longer matches the digest the check announced
        val tampered: AppUpdate = offered.update.copy(release = release.copy(apkSha256 = "0".repeat(64), patch = null))
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        val gateway = gateway(tampered)
        gateway.start(tampered)
        val failed = await({ gateway.state.value }) { it is UpdateState.Failed } as UpdateState.Failed
        assertEquals("hash_mismatch", failed.code)
        assertTrue(context.packageManager.packageInstaller.allSessions.isEmpty())
        gateway.retry()
        // the retry's own failure: the first one still stands when retry() returns (its download runs on IO)
        await({ gateway.state.value }) { it is UpdateState.Failed && it !== failed }
        gateway.cancel()
        assertEquals(UpdateState.Idle, gateway.state.value)
    }

    @Test
    fun decisionFollowsVersionSdkAndChannel() {
        // below the minimum supported version: the newer release is required
        val required = checkAtStart(coordinator(50)) as AppUpdateState.Required
        assertEquals(AppUpdateDecision.Required, required.update.decision)
        // up to date on the installed version; a manual check (menu, sheet) says so (MainActivity's toast)
        val upToDate = coordinator(60027000)
        assertTrue(checkAtStart(upToDate) is AppUpdateState.UpToDate)
        val viewModel = AppUpdateViewModel(upToDate, gateway(required.update), platform(60027000))
        val event = MainScope().async { viewModel.newUpdateEvents.first() }
        viewModel.checkForUpdates()
        assertTrue(await({ event.isCompleted }) { it }.let { event.getCompleted() } is UpdateCheckResult.AlreadyUpToDate)
        // the chosen channel is the one asked: beta offers its own release, without a patch
        runBlocking { preferences.setAppUpdateChannel(XfdmAppUpdateChannel.Beta) }
        val beta = checkAtStart(coordinator(200)) as AppUpdateState.OptionalAvailable
        assertEquals("beta", beta.update.release!!.channel)
        assertEquals(null, beta.update.release!!.patch)
        // below the minimum with no beta release for this SDK: blocked
        assertTrue(checkAtStart(coordinator(50, sdkInt = 30)) is AppUpdateState.Blocked)
    }
}
