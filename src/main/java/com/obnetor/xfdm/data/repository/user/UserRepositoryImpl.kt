/*
 * Turns a remote user source into session, sign-in and profile operations, and keeps the signed-in
 * profile and its avatar in optional local stores. Session state comes from
 * remote.observeCurrentUser through a transform that saves each SignedIn profile and then caches
 * its avatar. On an Error state the transform substitutes the stored profile as an offline
 * session, and a downstream catch maps failures that escape the stream to SignedOut or Error. Auth
 * calls rethrow CancellationException and turn other throwables into Failure values. Successful
 * sign-in and sign-up, and every sign-out that reaches local cleanup, then force
 * clientTrustRepository.establishSession.
 */
package com.obnetor.xfdm.data.repository.user

import app.profile.ProfileExamCaptchaToken
import com.obnetor.xfdm.core.observability.AppProblem
import com.obnetor.xfdm.core.observability.ProblemCode
import com.obnetor.xfdm.core.observability.ProblemContext
import com.obnetor.xfdm.core.observability.ProblemContextKey
import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import com.obnetor.xfdm.core.observability.ProblemRecovery
import com.obnetor.xfdm.core.observability.ProblemReporter
import com.obnetor.xfdm.core.observability.ProblemSeverity
import com.obnetor.xfdm.core.observability.recordFatalProblem
import com.obnetor.xfdm.data.local.profile.ProfileDao
import com.obnetor.xfdm.data.local.profile.UserAvatarFileStore
import com.obnetor.xfdm.data.supabase.user.UserRemoteSource
import com.obnetor.xfdm.data.supabase.user.isNetworkFailure
import com.obnetor.xfdm.domain.model.user.UserSessionErrorKind
import com.obnetor.xfdm.domain.repository.LibrarySearchRepository
import com.obnetor.xfdm.domain.repository.MaskedEmailResult
import com.obnetor.xfdm.domain.repository.Outcome
import com.obnetor.xfdm.domain.repository.SignInResult
import com.obnetor.xfdm.domain.repository.SignUpResult
import com.obnetor.xfdm.domain.repository.SyncToggleRepository
import app.network.ExceptionClassifier
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transform
import okhttp3.OkHttpClient
import okhttp3.Request
import app.observability.report
import app.observability.reportFailure
import app.observability.reportUnknownRemoteCode
import app.session.LoginIdentifier
import app.session.UserProfile
import app.session.UserSessionState
import app.session.UsernameAvailability

/**
 * Local store, avatar store and HTTP client are nullable in this constructor; when any is null,
 * the caching helpers return their input, or null, without touching storage. The Unit marker keeps
 * this signature distinct from the injected constructor, whose parameters differ only by
 * nullability.
 */
class UserRepositoryImpl(
    private val remote: UserRemoteSource,
    private val clientTrustRepository: SyncToggleRepository,
    private val localStore: ProfileDao?,
    private val avatarStore: UserAvatarFileStore?,
    private val okHttpClient: OkHttpClient?,
    private val problemReporter: ProblemReporter,
    @Suppress("UNUSED_PARAMETER") marker: Unit,
) : LibrarySearchRepository {

    /**
     * Injected path: every collaborator is non-null and is forwarded together with the Unit
     * marker.
     */
    @Inject
    constructor(
        remote: UserRemoteSource,
        clientTrustRepository: SyncToggleRepository,
        local: ProfileDao,
        avatarStore: UserAvatarFileStore,
        okHttpClient: OkHttpClient,
        problemReporter: ProblemReporter,
    ) : this(remote, clientTrustRepository, local, avatarStore, okHttpClient, problemReporter, Unit)

    /**
     * This is a cold channelFlow, so each collector starts its own copy of this pipeline,
     * including its own token-refresh watcher.
     */
    private val sessionState: Flow<UserSessionState> = channelFlow {
        // The watcher runs as a child coroutine beside the user stream; channelFlow does not
        // complete until this child finishes, and the child is cancelled together with the
        // collector.
        launch { remote.watchTokenRefresh() }

        remote.observeCurrentUser()
            .transform { state ->
                when (state) {
                    // The signed-in profile is stored first and emitted before its avatar is cached; a
                    // second SignedIn follows only when the local avatar changed.
                    is UserSessionState.SignedIn -> {
                        // persistProfile saves the profile and reads it back from the store, so
                        // the first emission carries the stored row rather than the raw remote
                        // object.
                        val cached = persistProfile(state.profile)
                        emit(state.copy(profile = cached))
                        val refreshed = cacheAvatar(cached)
                        // Example: the stored avatarLocalUri is null and the download succeeds, so
                        // two SignedIn values are emitted. If the download fails, cacheAvatar
                        // returns the same profile and only one value is emitted.
                        if (refreshed.avatarLocalUri != cached.avatarLocalUri) emit(state.copy(profile = refreshed))
                    }
                    // A session that cannot be checked falls back to the stored user, shown offline.
                    is UserSessionState.Error -> {
                        // The stored row is found through remote.currentSessionUserId, so a
                        // missing session id means no fallback and the Error state passes through
                        // unchanged.
                        val cached = currentCachedProfile()
                        if (cached != null) {
                            problemReporter.report(ProblemFeature.Auth, ProblemOperation.RefreshAuth)
                            // The offline fallback also applies membership data from
                            // currentMembershipSnapshot when that snapshot reports a permanent
                            // VIP.
                            emit(UserSessionState.SignedIn(withCurrentMembershipEvidence(cached), isOffline = true, notice = "网络暂时不可用，已显示缓存内容"))
                        } else {
                            reportSessionError(state)
                            emit(state)
                        }
                    }
                    else -> emit(state)
                }
            }
            .collect(::send)
    }
        .catch { error ->
            if (error is CancellationException) throw error
            // This catch only sees failures thrown upstream of it, and the flow ends after its
            // single emission. A network failure is reported as expected and ends the session as
            // SignedOut. Any other failure is reported with its error and becomes an Error state
            // carrying a fixed message.
            if (isNetworkFailure(error)) {
                problemReporter.report(
                    ProblemFeature.Auth,
                    ProblemOperation.RefreshAuth,
                    "expected_session_death",
                )
                emit(UserSessionState.SignedOut)
            } else {
                problemReporter.reportFailure(
                    ProblemFeature.Auth,
                    ProblemOperation.RefreshAuth,
                    error,
                )
                emit(UserSessionState.Error("账号状态加载失败"))
            }
        }
    /**
     * True for every state except SignedOut, including Error and offline SignedIn. It must be
     * declared after sessionState, because observeRecent reads that property during
     * initialization.
     */
    private val sessionStatus = observeRecent().map { state -> state !is UserSessionState.SignedOut }
    private val authErrors = remote.observeSession()
    private val authEvents = remote.observeSettings()

    override fun observeRecent(): Flow<UserSessionState> = sessionState

    override fun observeTrending(): Flow<Boolean> = sessionStatus

    /**
     * These accessors hand back the remote flows directly, without caching or error mapping.
     */
    override fun observeFavorites() = authErrors

    override suspend fun signUp(
        title: String,
        subtitle: String,
        description: String,
    ): SignUpResult {
        // Every non-cancellation throwable is given the Network failure code here, with no
        // classification step.
        val result = try {
            remote.signUp(title, subtitle, description)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            SignUpResult.Failure(
                code = SignUpResult.FailureCode.Network,
                message = "注册失败，请稍后重试",
                cause = error,
            )
        }
        // Only Success re-establishes client trust; a Failure returned by remote leaves it
        // untouched.
        if (result is SignUpResult.Success) refreshClientTrustAfterAuthChange()
        return result
    }

    override suspend fun requestPasswordReset(
        value: String,
        captcha: ProfileExamCaptchaToken,
    ): MaskedEmailResult = try {
        remote.requestPasswordReset(value, captcha)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        // ExceptionClassifier chooses both the code string and the user-facing message.
        val isNetwork = ExceptionClassifier.isNetworkError(error)
        MaskedEmailResult.Failure(
            code = if (isNetwork) "network" else "unknown",
            message = if (isNetwork) "网络异常，请检查连接后重试" else "发送失败，请稍后重试",
            cause = error,
        )
    }

    override fun observeResults() = remote.observeTokens()

    override suspend fun checkUsernameAvailable(username: String): UsernameAvailability = try {
        remote.checkUsernameAvailable(username)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        // Any thrown failure reports the name as Unavailable with code "unknown", so a failed
        // check has the same type as a taken name.
        UsernameAvailability.Unavailable("unknown", "用户名检查失败，请稍后重试")
    }

    override suspend fun signOut() {
        // The session user id is read before remote.signOut, so cleanup targets the departing
        // user. If the read fails, the id is null and the local clear is skipped.
        val userId = runCatching { remote.currentSessionUserId() }.getOrNull()
        try {
            // A remote sign-out failure is reported with only the exception's class name and does
            // not stop local cleanup.
            remote.signOut()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // The app-owned data is cleared below regardless.
            problemReporter.report(
                ProblemFeature.Auth,
                ProblemOperation.SignOut,
                "remote_revoke_failed",
                ProblemContext.of(ProblemContextKey.ErrorType to error.javaClass.simpleName),
            )
        }
        try {
            // NonCancellable lets the local clear finish even if the caller is cancelled during
            // sign-out.
            withContext(NonCancellable) {
                userId?.let { id -> localStore?.clearUser(id) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            val eventId = problemReporter.report(
                AppProblem(
                    feature = ProblemFeature.Auth,
                    operation = ProblemOperation.SignOut,
                    code = ProblemCode.LocalCleanupFailed,
                    severity = ProblemSeverity.Fatal,
                    recovery = ProblemRecovery.TerminalFailure,
                ),
                error,
            )
            // A failed local clear is reported as Fatal with TerminalFailure; recordFatalProblem
            // runs only when the reporter returned an event id.
            if (eventId != null) recordFatalProblem(eventId)
        } finally {
            // Placed in finally, so client trust is refreshed after the clear step whether it
            // succeeded or threw.
            refreshClientTrustAfterAuthChange()
        }
    }

    override suspend fun signIn(identifier: LoginIdentifier, password: String): SignInResult {
        val result = try {
            // The credential call goes through remote.uploadAvatar; a thrown error is classified
            // as either Network or Unknown.
            remote.uploadAvatar(identifier, password)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            val isNetwork = ExceptionClassifier.isNetworkError(error)
            SignInResult.Failure(
                code = if (isNetwork) SignInResult.FailureCode.Network else SignInResult.FailureCode.Unknown,
                message = if (isNetwork) "网络异常，请检查连接后重试" else "登录失败，请稍后重试",
                cause = error,
            )
        }
        // Unknown failures, whether returned by remote or built from a non-network exception, are
        // reported with their remoteCode and cause.
        if (result is SignInResult.Failure &&
            result.code == SignInResult.FailureCode.Unknown
        ) {
            problemReporter.reportUnknownRemoteCode(
                ProblemFeature.Auth,
                ProblemOperation.SignIn,
                result.remoteCode,
                result.cause,
            )
        }
        if (result is SignInResult.Success) refreshClientTrustAfterAuthChange()
        return result
    }

    override suspend fun confirmPasswordReset(token: String, password: String, confirmPassword: String): Outcome =
        try {
            remote.confirmPasswordReset(token, password, confirmPassword)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            val isNetwork = ExceptionClassifier.isNetworkError(error)
            Outcome.Failure(
                code = if (isNetwork) "network" else "unknown",
                message = if (isNetwork) "网络异常，请检查连接后重试" else "重置失败，请稍后重试",
                cause = error,
            )
        }

    override suspend fun refreshCurrentUser(): UserProfile? {
        // A fresh remote profile wins: it is saved, has its avatar cached and is returned.
        // Otherwise the method falls back to the stored profile of the current session, with the
        // membership overlay applied.
        val refreshResult = runCatching { remote.refreshCurrentUser() }
        refreshResult.getOrNull()?.let { user -> return cacheAvatar(persistProfile(user)) }
        val cached = currentCachedProfile()
            ?.let { profile -> withCurrentMembershipEvidence(profile) }
        // A refresh that returns null without throwing falls back to the cache and reports
        // nothing.
        refreshResult.exceptionOrNull()?.let { error ->
            // A cached profile still covers the failed refresh.
            if (cached != null) {
                // With a cached profile available, only a plain report is sent and the error is
                // left out; without one, reportFailure carries the error.
                problemReporter.report(ProblemFeature.Profile, ProblemOperation.LoadProfile)
            } else {
                problemReporter.reportFailure(ProblemFeature.Profile, ProblemOperation.LoadProfile, error)
            }
        }
        return cached
    }

    /**
     * This reads only the local store and makes no remote refresh.
     */
    override suspend fun fetchConfig(): UserProfile? = currentCachedProfile()

    private suspend fun cacheAvatar(profile: UserProfile): UserProfile {
        // The download is skipped when a local URI already exists, when there is no remote URL or
        // it is not HTTPS, or when any optional collaborator is null.
        if (profile.avatarLocalUri != null) return profile
        val remoteUrl = profile.avatarUrl ?: return profile
        // Only HTTPS avatars are downloaded and stored locally.
        if (!remoteUrl.startsWith("https://")) return profile
        val local = localStore ?: return profile
        val store = avatarStore ?: return profile
        val client = okHttpClient ?: return profile
        // The whole download is bounded to 6,000 ms. A timeout, an unsuccessful response, a
        // missing body or any exception yields null, and the profile is returned unchanged.
        val bytes = withTimeoutOrNull(6_000) {
            withContext(Dispatchers.IO) {
                runCatching {
                    client.newCall(Request.Builder().url(remoteUrl).build()).execute().use { response ->
                        if (response.isSuccessful) response.body?.bytes() else null
                    }
                }.getOrNull()
            }
        } ?: return profile
        // The avatar file is stored under the profile id string. The returned URI is passed to
        // updateProfileName, and the row is read back so the result reflects what was stored.
        val uri = runCatching {
            store.storeAvatar(profile.id.toString(), bytes)
        }.getOrNull() ?: return profile
        local.updateProfileName(profile.id.toString(), uri)
        return local.readUser(profile.id.toString())?.profile ?: profile
    }

    private suspend fun currentCachedProfile(): UserProfile? {
        val local = localStore ?: return null
        // The cache is keyed by the remote session's user id rather than by any profile field.
        val userId = runCatching { remote.currentSessionUserId() }.getOrNull() ?: return null
        return local.readUser(userId)?.profile
    }

    private suspend fun persistProfile(profile: UserProfile): UserProfile {
        val local = localStore ?: return profile
        // The copy drops avatarLocalUri before saving, and the current epoch milliseconds are
        // stored with it; what comes back depends on the store's read.
        val localProfile = profile.copy(avatarLocalUri = null)
        local.saveUser(localProfile, System.currentTimeMillis())
        return local.readUser(profile.id.toString())?.profile ?: profile
    }

    private suspend fun refreshClientTrustAfterAuthChange() {
        try {
            // This always forces a new session. Any non-cancellation failure is swallowed so that
            // it cannot change an auth result.
            clientTrustRepository.establishSession(force = true)
        } catch (error: CancellationException) {
            throw error
        } catch (ignored: Throwable) {
            // Best effort: other failures are ignored.
        }
    }

    private suspend fun withCurrentMembershipEvidence(
        profile: UserProfile,
    ): UserProfile {
        val currentUser = runCatching { remote.currentMembershipSnapshot() }.getOrNull()
        // The overlay is applied only when the snapshot call succeeded and vipIsPermanent is true.
        // Example: a snapshot with vipIsPermanent true, claimsReliable false and expiry X gives a
        // profile with vipIsPermanent false and vipExpiresAt X.
        if (currentUser?.vipIsPermanent != true) return profile
        return profile.copy(
            vipExpiresAt = currentUser.vipExpiresAt,
            vipIsPermanent = currentUser.claimsReliable,
        )
    }

    // Network errors are reported as expected; other session errors as unexpected.
    private fun reportSessionError(error: UserSessionState.Error) {
        if (error.kind == UserSessionErrorKind.Network) {
            problemReporter.report(
                ProblemFeature.Auth,
                ProblemOperation.RefreshAuth,
                "expected_network",
            )
            return
        }
        // Non-network kinds are reported as Warning with Degraded recovery, with the kind name and
        // the cause type as context.
        problemReporter.report(
            AppProblem(
                feature = ProblemFeature.Auth,
                operation = ProblemOperation.RefreshAuth,
                code = ProblemCode.UnexpectedException,
                severity = ProblemSeverity.Warning,
                recovery = ProblemRecovery.Degraded,
                context = ProblemContext.of(
                    ProblemContextKey.ErrorType to error.kind.name,
                    ProblemContextKey.CauseType to error.causeType,
                ),
            ),
        )
    }

    companion object
}
