/*
 * Builds the account data chain on the Robolectric application context. It creates an OkHttp
 * endpoint client from SupabaseNetworkModule and puts the Supabase and Ktor clients on it. On top
 * come a session refresher and the client-trust, user, profile, badge and payment repositories,
 * and last a ProfileViewModel made from their use cases. The two clients and the refresher depend
 * on each other, so the clients reach the refresher through a Provider and the refresher is
 * created lazily. The profile, badge, payment and recovery parts are also lazy, so each is built
 * only when profileViewModel() or a caller first reads it.
 */
package com.obnetor.xfdm.feature.profile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obnetor.appupdate.SecurityConfigModule
import com.obnetor.xfdm.core.ReplacementDb
import com.obnetor.xfdm.core.datastore.DataStoreProvider
import com.obnetor.xfdm.core.datastore.clienttrust.DataStoreClientTrustSessionStore
import com.obnetor.xfdm.core.datastore.clienttrust.NoBackupInstallationIdFileStore
import com.obnetor.xfdm.core.network.AuthSessionRefresher
import com.obnetor.xfdm.core.network.SupabaseNetworkModule
import com.obnetor.xfdm.core.observability.NoOpBridge
import com.obnetor.xfdm.core.security.DefaultClientTrustProofClient
import com.obnetor.xfdm.data.local.profile.RoomProfileLocalDataSource
import com.obnetor.xfdm.data.local.profile.UserAvatarFileStore
import com.obnetor.xfdm.data.repository.clienttrust.ClientTrustRepositoryImpl
import com.obnetor.xfdm.data.repository.user.UserRepositoryImpl
import com.obnetor.xfdm.data.supabase.avatar.AvatarPublicUrlResolver
import com.obnetor.xfdm.data.supabase.clienttrust.ClientTrustResponseParser
import com.obnetor.xfdm.data.supabase.clienttrust.SupabaseClientTrustRemoteDataSource
import com.obnetor.xfdm.data.supabase.user.AuthResponseMapper
import com.obnetor.xfdm.data.supabase.user.SupabaseUserRemoteDataSource
import com.obnetor.xfdm.feature.BrowseBackend
import com.obnetor.xfdm.data.repository.clienttrust.SystemClock
import io.github.jan.supabase.postgrest.postgrest
import javax.inject.Provider
import android.content.DialogInterface
import org.robolectric.shadows.ShadowAlertDialog
import com.obnetor.xfdm.core.security.GTCaptcha4GeetestClient
import com.obnetor.xfdm.data.local.profile.AvatarImageTranscoderImpl
import com.obnetor.xfdm.data.local.profile.RoomUserBadgeLocalDataSource
import com.obnetor.xfdm.data.repository.badge.UserBadgeRepositoryImpl
import com.obnetor.xfdm.data.repository.payment.DefaultPaymentRecoveryCoordinator
import com.obnetor.xfdm.data.repository.payment.PaymentRecoveryStorage
import com.obnetor.xfdm.data.repository.payment.PaymentRepositoryImpl
import com.obnetor.xfdm.data.repository.profile.ProfileRepositoryImpl
import com.obnetor.xfdm.data.supabase.avatar.SupabaseAvatarRemoteDataSource
import com.obnetor.xfdm.data.supabase.badge.BadgePublicUrlResolver
import com.obnetor.xfdm.data.supabase.badge.SupabaseUserBadgeRemoteDataSource
import com.obnetor.xfdm.data.supabase.badge.UserBadgeResponseParser
import com.obnetor.xfdm.data.supabase.detail.AnimeDetailParser
import com.obnetor.xfdm.data.supabase.detail.SupabaseAnimeDetailRemoteDataSource
import com.obnetor.xfdm.data.supabase.payment.PaymentResponseParser
import com.obnetor.xfdm.data.supabase.payment.SupabasePaymentRemoteDataSource
import com.obnetor.xfdm.data.supabase.profile.ProfileResponseParser
import com.obnetor.xfdm.data.supabase.profile.SupabaseProfileRemoteDataSource
import com.obnetor.xfdm.domain.model.adfree.AdFreeSyncTrigger
import com.obnetor.xfdm.domain.model.adfree.AdFreeSyncOutcome
import adfree.AdFreeEntitlementState
import com.obnetor.xfdm.domain.repository.AdFreeSyncRepository
import com.obnetor.xfdm.domain.usecase.badges.ObserveMyBadgesUseCase
import com.obnetor.xfdm.domain.usecase.badges.RefreshMyBadgesUseCase
import com.obnetor.xfdm.domain.usecase.payment.CancelOrderUseCase
import com.obnetor.xfdm.domain.usecase.payment.RefreshMembershipSessionUseCase
import com.obnetor.xfdm.domain.usecase.payment.RetryPaymentRecoveryUseCase
import com.obnetor.xfdm.domain.usecase.payment.SyncPaidOrderMembershipUseCase
import com.obnetor.xfdm.domain.usecase.profile.*
import com.obnetor.xfdm.domain.usecase.user.ReloadUserUseCase
import com.obnetor.xfdm.domain.usecase.user.SignOutUseCase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/** The account chain as the Hilt modules join it (SupabaseNetworkModule, the user and client-trust bindings), on a fresh session. */
class AccountBackend {
    /**
     * Every store below is opened on this one application context: DataStore, the avatar files,
     * the installation id file, the proof client and the avatar transcoder.
     */
    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One OkHttp client, built from the module's settings, host pool and DNS, carries both the
     * Supabase and the Ktor client, and the user repository is handed it too.
     */
    val okHttp = SupabaseNetworkModule.createEndpointClient(
        SupabaseNetworkModule.createHostPool(SupabaseNetworkModule.provideSettings(context)), SupabaseNetworkModule.createDns())
    /**
     * The provider reads refresher only when it is asked, which breaks the cycle: both clients
     * take the provider, while the refresher takes both clients. It must not be asked while either
     * client is still being built, because those properties are not yet assigned at that point.
     */
    private val refresherProvider: Provider<AuthSessionRefresher> = Provider { refresher }
    val client = SupabaseNetworkModule.provideSupabaseClient(context, okHttp, refresherProvider)
    val httpClient = SupabaseNetworkModule.provideHttpClient(okHttp, refresherProvider)
    /**
     * Created on first read. The first read in this class is the client-trust remote source below,
     * and by then client and httpClient are both assigned.
     */
    val refresher: AuthSessionRefresher by lazy { AuthSessionRefresher(client, httpClient) }
    /**
     * One PostgREST handle is shared by the user, profile, anime detail, avatar and badge sources.
     */
    val postgrest = client.postgrest
    val reporter = NoOpBridge
    /**
     * The profile cache DAO and the user badge DAO of this database back the local sources here.
     */
    val db = BrowseBackend.database()
    val avatarFiles = UserAvatarFileStore(context)
    /**
     * The user and profile repositories both take this one local source, and the user repository
     * also takes its avatar file store.
     */
    val local = RoomProfileLocalDataSource(db.profileCacheDao, avatarFiles)
    /**
     * Takes the refresher, a DataStore session store with a no-backup installation id file, the
     * security policy from SecurityConfigModule and the system clock. The user repository below
     * depends on it.
     */
    val clientTrust = ClientTrustRepositoryImpl(
        SupabaseClientTrustRemoteDataSource(client, refresher, ClientTrustResponseParser(), httpClient),
        DataStoreClientTrustSessionStore(DataStoreProvider.getDataStore(context), NoBackupInstallationIdFileStore(context)),
        DefaultClientTrustProofClient(context), SecurityConfigModule.INSTANCE.provideSecurityPolicy(), SystemClock.INSTANCE, reporter)
    /**
     * Shared by the user repository and the badge remote source, so both go through one remote
     * source.
     */
    val userRemote = SupabaseUserRemoteDataSource(client, refresher, postgrest, AuthResponseMapper(), httpClient, AvatarPublicUrlResolver(client))
    val users = UserRepositoryImpl(userRemote, clientTrust, local, avatarFiles, okHttp, reporter)
    /**
     * Lazy, so the profile chain is built only when profileViewModel() first needs it. It takes
     * users as a dependency.
     */
    val profiles by lazy {
        ProfileRepositoryImpl(SupabaseProfileRemoteDataSource(client, refresher, postgrest, ProfileResponseParser(), httpClient), users,
            SupabaseAnimeDetailRemoteDataSource(client, postgrest, AnimeDetailParser()), local, SupabaseAvatarRemoteDataSource(client, postgrest), reporter)
    }
    /**
     * Badges are fetched through userRemote and cached through the badge DAO of the same database.
     */
    val badges by lazy {
        UserBadgeRepositoryImpl(SupabaseUserBadgeRemoteDataSource(postgrest, userRemote), RoomUserBadgeLocalDataSource(db.userBadgeDao),
            UserBadgeResponseParser(BadgePublicUrlResolver(client)))
    }
    /**
     * The cancel-order use case and the recovery coordinator both use this single lazy instance.
     */
    private val payments by lazy {
        PaymentRepositoryImpl(SupabasePaymentRemoteDataSource(client, refresher, AuthResponseMapper(), PaymentResponseParser(), httpClient),
            DataStoreProvider.getDataStore(context))
    }
    /**
     * The coordinator drives payments and keeps its recovery state in DataStore through
     * PaymentRecoveryStorage.
     */
    private val recovery by lazy { DefaultPaymentRecoveryCoordinator(payments, PaymentRecoveryStorage(DataStoreProvider.getDataStore(context))) }

    /** The ad-free permit repository (membership area) is not in the build yet: the account jobs only need its calls to return. */
    val permits = object : AdFreeSyncRepository {
        // Every call returns at once. Timestamps and clearing are dropped, every sync request
        // reports Unchanged, and state completes without emitting, so sign-out and the membership
        // use cases never see an entitlement change.
        override suspend fun setSyncTimestamp(elapsedMillis: Long) = Unit
        override suspend fun requestSync(trigger: AdFreeSyncTrigger) = AdFreeSyncOutcome.Unchanged
        override suspend fun clearSyncState() = Unit
        override val state: Flow<AdFreeEntitlementState> = emptyFlow()
    }

    /**
     * Builds a new view model on each call, but all of them share the lazy repositories above.
     * Most use cases take the profile repository p; the order, recovery, badge, user and avatar
     * ones take their own parts.
     */
    fun profileViewModel() = profiles.let { p ->
        ProfileViewModel(
            ObserveProfilesUseCase(p), ObserveProfileUseCase(p), GetProfileSummaryUseCase(p), ProfileListUseCase(p), SearchProfilesUseCase(p),
            GetProfileDetailsUseCase(p), CancelOrderUseCase(payments), SyncPaidOrderMembershipUseCase(recovery, permits),
            RetryPaymentRecoveryUseCase(recovery), RefreshMembershipSessionUseCase(recovery, permits), GetFavoritesByStatusUseCase(p),
            SaveProfileUseCase(p), UpdateCustomAvatarUseCase(AvatarImageTranscoderImpl(context), p), GTCaptcha4GeetestClient(),
            UpdateProfileSettingsUseCase(p), GetProfileByIdUseCase(p), UpdateExamProgressUseCase(p), GetProfileHistoryUseCase(p),
            UpdateFavoriteUseCase(p), GetProfileBadgesUseCase(p), GetProfileUseCase(p), SignOutUseCase(users, permits), ReloadUserUseCase(users),
            ObserveMyBadgesUseCase(badges), RefreshMyBadgesUseCase(badges),
        )
    }

    /**
     * confirmCaptcha waits through BrowseBackend.await for the newest Robolectric alert dialog
     * that is showing, then clicks its positive button. mailedCode reads the outbox row with the
     * highest id for the address, so after a resend it returns the latest code, and it keeps the
     * first run of six digits in the body.
     */
    companion object {
        /** Confirms the captcha stand-in's check once it shows. */
        fun confirmCaptcha() = BrowseBackend.await({ ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }) { it != null }!!
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        /** Reads the code the replacement server mailed (its outbox table), as the user reads their mail. */
        fun mailedCode(email: String): String =
            ReplacementDb.query("select substring(body from '[0-9]{6}') from outbox_mail where to_email = '$email' order by id desc limit 1").single()
    }
}
