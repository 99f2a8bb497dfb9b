/*
 * Hilt module in the singleton component that builds the objects behind app updates and client
 * trust. The installer, the secure and delta downloaders and the local notification manager are
 * each created once from the application context. The application scope it provides pairs a
 * SupervisorJob with Dispatchers.Main.immediate, so one failing child does not cancel the others,
 * and that scope is also handed to the persistent enforcement policy. Functions without @Singleton
 * are unscoped, so Hilt runs them on every injection, and several of them only re-expose an
 * injected object under an interface type.
 */
package com.obnetor.appupdate

import android.content.Context
import android.os.Build
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.datastore.XfdmClientTrustEnforcementMode
import com.obnetor.xfdm.core.datastore.clienttrust.ClientTrustStore
import com.obnetor.xfdm.core.update.DeltaUpdateDownloader
import com.obnetor.xfdm.core.update.SecureUpdateDownloader
import com.obnetor.xfdm.core.update.UpdateChecker
import com.obnetor.xfdm.core.update.UpdateInstaller
import com.obnetor.xfdm.domain.repository.ObservableListRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.map

@Module
@InstallIn(SingletonComponent::class)
internal object AppModule {

    /** 安装标识取自客户端信任会话存储。 */
    @Provides
    @Singleton
    fun provideInstallationIdProvider(
        clientTrustSessionStore: ClientTrustStore
    ): UpdateChecker = ClientTrustInstallationIdProvider(clientTrustSessionStore)

    @Provides
    @Singleton
    fun provideAppUpdateDownloader(
        @ApplicationContext context: Context
    ): UpdateInstaller = UpdateInstaller(context)

    @Provides
    @Singleton
    fun provideSecureUpdateDownloader(
        @ApplicationContext context: Context
    ): SecureUpdateDownloader = SecureUpdateDownloader(context)

    @Provides
    @Singleton
    fun provideDeltaUpdateDownloader(
        @ApplicationContext context: Context
    ): DeltaUpdateDownloader = DeltaUpdateDownloader(context)

    /**
     * Every field except sdkInt is a constant. sdkInt is read from Build.VERSION.SDK_INT only
     * once, because the result is a singleton. buildChannel is later combined with the stored
     * channel by toUpdateChannel when a check context is built.
     */
    @Provides
    @Singleton
    fun providePlatformInfo(): AppUpdatePlatformInfo = AppUpdatePlatformInfo(
        versionName = "6.0.26",
        versionCode = 60026900,
        sdkInt = Build.VERSION.SDK_INT,
        buildChannel = "release",
        applicationId = "com.wuerp.ecshop.xfdm"
    )

    /** 应用级协程作用域，不绑定到任一界面作用域。 */
    @Provides
    @Singleton
    fun provideApplicationScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Provides
    @Singleton
    fun provideLocalNotificationManager(
        @ApplicationContext context: Context
    ): LocalNotificationManager = LocalNotificationManager(context)


    /** 初始为严格模式；模式取自偏好设置流，并通过 persist 写回偏好设置。 */
    @Provides @Singleton fun providePersistentClientTrustEnforcementPolicy(
        userPreferencesRepository: UserPreferencesRepository, applicationScope: CoroutineScope
    ) = PersistentClientTrustEnforcementPolicy(
        initialMode = ClientTrustEnforcementMode.Strict,
        storedMode = userPreferencesRepository.clientTrustEnforcementModeFlow.map {
            // The when covers every XfdmClientTrustEnforcementMode value plus null, so adding an
            // enum value stops compilation until it is mapped. A null value passes through
            // unchanged instead of being replaced here.
            when (it) {
                XfdmClientTrustEnforcementMode.DeveloperCompatible -> ClientTrustEnforcementMode.DeveloperCompatible
                XfdmClientTrustEnforcementMode.Strict -> ClientTrustEnforcementMode.Strict
                null -> null
            }
        }, scope = applicationScope,
        persistMode = {
            userPreferencesRepository.setClientTrustEnforcementMode(
                when (it) {
                    // This is the reverse mapping used when the mode is written. It has no null
                    // branch, so persistMode always receives a concrete mode.
                    ClientTrustEnforcementMode.DeveloperCompatible -> XfdmClientTrustEnforcementMode.DeveloperCompatible
                    ClientTrustEnforcementMode.Strict -> XfdmClientTrustEnforcementMode.Strict
                }
            )
        })

    @Provides
    fun bindClientTrustEnforcementPolicy(
        policy: PersistentClientTrustEnforcementPolicy
    ): ClientTrustEnforcementPolicy = StrictClientTrustPolicy

    /** The system notification switch, as the notification settings read it. */
    @Provides
    fun provideNotificationSystemStatus(
        provider: XfdmNotificationSystemStatusProvider
    ): ObservableListRepository<Boolean> = provider

    @Provides
    fun bindAppUpdateInstallation(
        gateway: AppUpdateInstallationGateway
    ): AppUpdateGateway = gateway

    /**
     * Unscoped binding. The same provider type is reused wherever AppUpdateChecker is injected.
     */
    @Provides
    fun bindAppUpdateCheckContext(
        provider: AndroidAppUpdateCheckContextProvider
    ): AppUpdateChecker = provider

    @Provides
    fun provideAppUpdateVerifier(): TimeSource = SystemClock2.INSTANCE
}
