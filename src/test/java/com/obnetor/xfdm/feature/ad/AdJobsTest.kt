/*
 * Builds the app's ad chain by hand against the test backend and drives it on Robolectric's main
 * looper. One temporary preferences store is shared by the config cache, the ad-free lease, the
 * frequency record and the consent preferences, so each part sees what the others wrote. The
 * coordinator sits at the centre: it takes the config, the lease, the frequency store and the
 * membership state. The page view models and the interstitial use case all reach it. Tests must
 * call startApp, or startForEveryone, before asking for SDK ads, because presentation stays
 * blocked until config, Activity, consent and block reason are all set.
 */
package com.obnetor.xfdm.feature.ad

import adfree.AccountIdentity
import android.app.Activity
import app.session.LoginIdentifier
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.obnetor.xfdm.ad.AdClickRouter
import com.obnetor.xfdm.ad.AdCoordinator
import com.obnetor.xfdm.ad.AdEventListener
import com.obnetor.xfdm.ad.AdMembershipSource
import com.obnetor.xfdm.ad.AdSdkModule
import com.obnetor.xfdm.core.analytics.NoOpAnalyticsTracker
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.data.local.ad.DataStoreAdFreeEntitlementLocalDataSource
import com.obnetor.xfdm.data.local.ad.DataStoreAdFrequencyLocalDataSource
import com.obnetor.xfdm.data.local.ad.DataStoreAdRuntimeConfigLocalDataSource
import com.obnetor.xfdm.data.repository.ad.AdFreeEntitlementLogger
import com.obnetor.xfdm.data.repository.ad.AdFreeEntitlementRepositoryImpl
import com.obnetor.xfdm.data.repository.ad.AdPrivacyConsentRepositoryImpl
import com.obnetor.xfdm.data.repository.ad.AdRuntimeConfigLogger
import com.obnetor.xfdm.data.repository.ad.AdRuntimeConfigRepositoryImpl
import com.obnetor.xfdm.data.repository.ad.AndroidAdRuntimeClientInfo
import com.obnetor.xfdm.data.repository.ad.OperationalAdMaterialRepositoryImpl
import com.obnetor.xfdm.data.repository.adfree.AndroidAdFreeClock
import com.obnetor.xfdm.data.supabase.ad.AdMaterialResponseParser
import com.obnetor.xfdm.data.supabase.ad.AdRemoteSource
import com.obnetor.xfdm.data.supabase.ad.AndroidAdConfigResponseParser
import com.obnetor.xfdm.data.supabase.ad.SupabaseAdMaterialRemoteDataSource
import com.obnetor.xfdm.data.supabase.ad.SupabaseAndroidAdConfigRemoteDataSource
import com.obnetor.xfdm.domain.model.ad.AdFrequencyBlockReason
import com.obnetor.xfdm.domain.model.ad.AdPlacementCode
import com.obnetor.xfdm.domain.repository.SignInResult
import com.obnetor.xfdm.domain.usecase.ad.AdEligibilityChecker
import com.obnetor.xfdm.domain.usecase.ad.AdFrequencyPolicy
import com.obnetor.xfdm.domain.usecase.ad.AdStateSource
import com.obnetor.xfdm.domain.usecase.ad.AdStatusSource
import com.obnetor.xfdm.domain.usecase.ad.FreeAdPreparer
import com.obnetor.xfdm.domain.usecase.ad.GetPlaybackAdMaterialsUseCase
import com.obnetor.xfdm.domain.usecase.ad.GetProfileAdMaterialUseCase
import com.obnetor.xfdm.domain.usecase.ad.GetSearchAdMaterialUseCase
import com.obnetor.xfdm.domain.usecase.ad.ObserveAdAccessUseCase
import com.obnetor.xfdm.domain.usecase.ad.RequestPageInterstitialUseCase
import com.obnetor.xfdm.domain.usecase.ad.WatchPlaybackRewardedAdUseCase
import com.obnetor.xfdm.domain.usecase.adfree.AdFreeDecisionPolicy
import com.obnetor.xfdm.domain.usecase.adfree.ClockResolver
import com.obnetor.xfdm.domain.usecase.adfree.ObserveAdFreeDecisionUseCase
import com.obnetor.xfdm.domain.usecase.user.AudienceFlowUseCase
import com.obnetor.xfdm.domain.usecase.user.AwaitAdAudienceUseCase
import com.obnetor.xfdm.feature.home.HomeAdvertisingViewModel
import com.obnetor.xfdm.feature.home.HomeInterstitialState
import com.obnetor.xfdm.feature.member.MemberBackend
import com.obnetor.xfdm.feature.play.PlayAdvertisingViewModel
import com.obnetor.xfdm.feature.profile.ProfileAdvertisingViewModel
import com.obnetor.xfdm.feature.member.MemberBackend.Companion.await
import dravovex.AdAudience
import dravovex.AdShowResult
import io.github.jan.supabase.postgrest.postgrest
import java.time.Clock
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The ad chain as AdModule and the data AdModule join it, against the replacement server and the AnyThink stand-in. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AdJobsTest {
    /**
     * Supplies the client, the application context, the ad-free state and the user repository used
     * below.
     */
    private val backend = MemberBackend()
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own empty temporary
     * directory and starts with no cached config, lease, consent or frequency history.
     */
    private val dataStore = Files.createTempDirectory("prefs").toFile().let { dir ->
        PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob())) { File(dir, "p.preferences_pb") }
    }
    /**
     * Reads and writes the same store as the ad parts, so accepting the policy here is what the
     * coordinator later sees.
     */
    internal val prefs = UserPreferencesRepository(dataStore)
    /**
     * Real wall-clock time, so the cooldowns recorded and checked in these tests are measured
     * against the actual current instant.
     */
    private val clock: Clock = Clock.systemUTC()
    /**
     * Main.immediate ties all ad work to Robolectric's main looper, which only moves when onMain
     * or await idles it. SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Passed into every runtime config repository built by runtimeConfig.
     */
    private val clientInfo = AndroidAdRuntimeClientInfo(channel = "release", versionCode = 60026900)
    /**
     * The default remote reads the backend. A test can pass another remote, and because both use
     * the same dataStore, a repository built later reads the cache an earlier one wrote.
     */
    private fun runtimeConfig(remote: AdRemoteSource = SupabaseAndroidAdConfigRemoteDataSource(backend.client.postgrest)) =
        AdRuntimeConfigRepositoryImpl(remote, DataStoreAdRuntimeConfigLocalDataSource(dataStore),
            AndroidAdConfigResponseParser(), clientInfo, AdRuntimeConfigLogger)
    private val config = runtimeConfig()
    /**
     * The clock lambda is read on every call, so lease expiry follows real time.
     */
    private val lease = AdFreeEntitlementRepositoryImpl(
        DataStoreAdFreeEntitlementLocalDataSource(dataStore), { clock.instant() }, AdFreeEntitlementLogger)
    private val frequency = DataStoreAdFrequencyLocalDataSource(dataStore)
    /**
     * Turns the backend's ad-free decision into a membership state held in scope. The coordinator
     * and the audience use cases all read this same state.
     */
    private val membership = AdMembershipSource(
        ObserveAdFreeDecisionUseCase(backend.adFree, AndroidAdFreeClock(backend.context), AdFreeDecisionPolicy(ClockResolver())), scope)
    /**
     * Shared by every view model and use case below, so an ad recorded or shown through one path
     * counts for all.
     */
    internal val coordinator = AdCoordinator(
        AdSdkModule.provideAdSdkClient(backend.context as android.app.Application), config, lease, frequency,
        AdFrequencyPolicy(), clock, scope, AdEventListener.NO_OP_LISTENER, membership.membershipState, NoOpAnalyticsTracker)
    /**
     * Shared by the page view models and the frequency test, so they pass through the same
     * eligibility and frequency checks.
     */
    private val requestInterstitial = RequestPageInterstitialUseCase(config, lease, coordinator, AdEligibilityChecker(), clock)
    private val materials = OperationalAdMaterialRepositoryImpl(SupabaseAdMaterialRemoteDataSource(backend.client.postgrest, AdMaterialResponseParser()))

    /** The play page's ad view model, joined as AdModule binds its parts. */
    internal fun playAdvertisingViewModel() = PlayAdvertisingViewModel(
        ObserveAdAccessUseCase(config, lease, clock), AdStatusSource(AdPrivacyConsentRepositoryImpl(prefs)),
        AudienceFlowUseCase(membership.membershipState), AwaitAdAudienceUseCase(membership.membershipState), AdStateSource(coordinator),
        WatchPlaybackRewardedAdUseCase(config, lease, coordinator, AdEligibilityChecker(), clock), FreeAdPreparer(coordinator),
        GetPlaybackAdMaterialsUseCase(materials), AdEligibilityChecker(), requestInterstitial, clock)

    /** The app starts: ad config loaded, Activity resumed, consent applied as MainActivity's applyPrivacyConsent does, start-up block lifted. */
    internal fun startApp(personalizedAds: Boolean = true): Activity {
        // The config must load before anything else, because the coordinator and the use cases
        // decide from it. A failed load stops the test here.
        assertTrue(onMain { config.loadPreferences() }.isSuccess)
        // setup() runs the Activity through create, start and resume, and onResume then hands the
        // resumed Activity to the coordinator.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        coordinator.onResume(activity)
        // awaitPresentation suspends, so it runs as a job on the main scope. Its first argument is
        // true only when an accepted policy version is stored.
        val started = scope.async {
            coordinator.awaitPresentation(prefs.privacyPolicyAcceptedVersionFlow.first() != null, personalizedAds)
        }
        // Waits, idling the main looper, until the presentation step has finished.
        await({ started.isCompleted }) { it }
        // Lifted only after presentation has been awaited. Until then, the start-up block keeps
        // every ad back.
        coordinator.setBlockReason(null)
        return activity
    }

    /** Runs [block] on the main dispatcher, as the app's callers do, idling the main looper until it ends. */
    internal fun <T> onMain(block: suspend CoroutineScope.() -> T): T =
        scope.async(block = block).let { job -> await({ job.isCompleted }) { it }; job.getCompleted() }

    /** X4 */
    @Test
    fun runtimeConfigIsLoadedAtStartAndCachedForTheNextStart() {
        // Loads from the backend: ads on, a 12-hour reward for the ad-free placement, and a
        // 180-second global cooldown.
        val loaded = onMain { config.loadPreferences() }.getOrThrow()
        assertTrue(loaded.adsEnabled)
        assertEquals(Duration.ofHours(12), loaded.getPlacement(AdPlacementCode.PlayerRewardedAdFree)?.rewardDuration)
        assertEquals(Duration.ofSeconds(180), loaded.fullscreenPolicy.globalCooldown)
        // the next start offline reads the cache; the failed refresh keeps it
        val offline = runtimeConfig(object : AdRemoteSource {
            override suspend fun fetchAdConfig(request: com.obnetor.xfdm.data.supabase.ad.AndroidAdConfigRequest): String =
                throw java.io.IOException("offline")
        })
        // The refresh fails, yet observePreferences still emits the config cached by the earlier
        // successful load.
        assertTrue(onMain { offline.loadPreferences() }.isFailure)
        assertEquals(loaded, onMain { offline.observePreferences().first() })
    }

    /** The policy accepted and the app started; the coordinator judges the audience it caches from the membership decision, which arrives on its own. */
    private fun startForEveryone() {
        // The policy is accepted before startApp, so startApp reads a stored version and passes
        // true.
        onMain { prefs.acceptPrivacyPolicy() }
        startApp()
        // The membership decision arrives asynchronously, so the test waits until it says
        // everyone.
        await({ membership.membershipState.value }) { it.isEveryone }
    }

    /** X5: an interstitial shown moments ago holds the next one back (global cooldown); start-up screens hold all back. */
    @Test
    fun frequencyCapsHoldTheNextInterstitial() {
        startForEveryone()
        // Records a HomeInterstitial shown just now in session s0. The 180-second global cooldown
        // then covers every interstitial, not just the home one.
        onMain { frequency.insertPlacement(AdPlacementCode.HomeInterstitial, "s0", clock.instant(), java.time.LocalDate.now(clock)) }
        // The request below names page search-1, so the same instance is marked active first.
        coordinator.setActivePageInstance("search-1")
        // The search interstitial was never shown, so no placement cooldown applies. The block can
        // only come from the shared global cooldown.
        assertEquals(AdShowResult.ShowFrequencyLimited(AdFrequencyBlockReason.GlobalCooldownActive), onMain {
            requestInterstitial(AdPlacementCode.SearchInterstitial, "search-1", true, AdAudience.everyone())
        })
        // Puts a start-up screen back, which must close the connection even though everything else
        // allows ads.
        coordinator.setBlockReason(com.obnetor.xfdm.domain.model.ad.AdPresentationBlockReason.UpdateFlow)
        assertFalse(onMain { coordinator.observeConnection().first() })
    }

    /** The home page's interstitial shown and closed is no no-fill: the home page entered anew waits for its own. */
    @Test
    fun shownHomeInterstitialLeavesTheNextHomePageWaiting() {
        startForEveryone()
        val home = HomeAdvertisingViewModel(
            ObserveAdAccessUseCase(config, lease, clock), AdStatusSource(AdPrivacyConsentRepositoryImpl(prefs)),
            AudienceFlowUseCase(membership.membershipState), AwaitAdAudienceUseCase(membership.membershipState),
            AdStateSource(coordinator), requestInterstitial)
        // The page is marked active before the view model enters it, so the interstitial request
        // it sends is for the active page.
        coordinator.setActivePageInstance("home-1")
        home.onPageEntered("home-1")
        home.onPageVisible("home-1")
        // The SDK shows the interstitial as a dialog. The test waits for the latest one to be
        // showing.
        val ad = await({ ShadowDialog.getLatestDialog() }) { it?.isShowing == true }
        // Closes the ad through the first button in the dialog's view tree.
        findButton(ad.window!!.decorView)!!.performClick()
        await({ home.stateFlow.value.interstitialState }) { it == HomeInterstitialState.Finished }
        // After home-1 is left and home-2 entered, the state must go back to Waiting rather than
        // keep the finished or a no-fill result.
        home.onPageLeft("home-1")
        home.onPageEntered("home-2")
        assertEquals(HomeInterstitialState.Waiting, home.stateFlow.value.interstitialState)
    }

    /** X5: with the privacy policy not accepted, lifting the start-up screens lets no ad show. */
    @Test
    fun noAdShowsWithoutPrivacyConsent() {
        // No acceptPrivacyPolicy here, so no accepted version is stored and startApp passes false
        // for consent.
        startApp()
        assertFalse(onMain { coordinator.observeConnection().first() })
    }

    /** X3 (the play page's materials: PlayAdsTest): the search banner opens; a click URL the guard refuses opens nothing. */
    @Test
    fun searchBannerOpensAndUnsafeClicksDoNot() {
        // Operational banners come straight from the backend through the materials repository, so
        // no startApp is needed.
        val banner = onMain { GetSearchAdMaterialUseCase(materials)() }
        assertNotNull(banner)
        // The image URL must sit under the backend's own URL.
        assertTrue(banner!!.imageUrl.startsWith(System.getProperty("xfdm.supabase.url") + "/"))
        val router = AdClickRouter(backend.context)
        assertTrue(router.openAdClick(banner.clickUrl))
        // nextStartedActivity takes the queued intent off the queue. The check at the end
        // therefore sees only what the refused click would have started.
        val opened = shadowOf(backend.context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(banner.clickUrl, opened.dataString)
        // The javascript: scheme is refused. openAdClick returns false and starts nothing.
        assertFalse(router.openAdClick("javascript:alert(1)"))
        assertNull(shadowOf(backend.context as android.app.Application).nextStartedActivity)
    }

    /** X3: the profile page's banner loads once the page shows, for an everyone audience with the policy accepted. */
    @Test
    fun profileBannerLoadsWhenAllowed() {
        startForEveryone()
        val profile = ProfileAdvertisingViewModel(
            ObserveAdAccessUseCase(config, lease, clock), AdStatusSource(AdPrivacyConsentRepositoryImpl(prefs)),
            AudienceFlowUseCase(membership.membershipState), AwaitAdAudienceUseCase(membership.membershipState),
            AdStateSource(coordinator), GetProfileAdMaterialUseCase(materials), requestInterstitial)
        // Setting the page instance, then changing to it, then showing it is the order the view
        // model needs before it loads a banner.
        profile.setPageInstanceId("profile-1")
        profile.onPageChanged("profile-1")
        profile.onPageVisible("profile-1")
        // Waits for a non-null banner, then checks it is the profile placement.
        assertEquals(AdPlacementCode.ProfileBanner, await({ profile.uiStateFlow.value.banner }) { it != null }!!.placement)
    }

    /** M3: oldfan's legacy sign-in (a session with the token only, no user) reaches the ad decision as signed in, not signed out. */
    @Test
    fun legacySignInCountsAsSignedInForTheAdDecision() {
        // Signs in with the legacy username form rather than an email.
        assertEquals(SignInResult.Success, onMain { backend.users.signIn(LoginIdentifier.LegacyUsername("oldfan"), "oldpass1") })
        val account = onMain { backend.adFree.state.first().account }
        // The message prints the account that actually arrived if the check fails.
        assertTrue(account.toString(), account is AccountIdentity.SignedInAccount)
    }

    /**
     * Searches depth-first in child order and returns the first Button found, or null if the tree
     * has none.
     */
    internal fun findButton(view: View): Button? = when (view) {
        is Button -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it)) }
        else -> null
    }
}
