package com.obnetor.appupdate

import app.update.AppUpdateCheckContext
import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.core.update.UpdateChecker
import com.obnetor.xfdm.domain.model.update.AppUpdateCheckReason
import javax.inject.Inject
import kotlinx.coroutines.flow.first

/** 从安装标识、平台信息和 DataStore 中保存的更新渠道组装升级检查上下文。 */
internal class AndroidAppUpdateCheckContextProvider @Inject constructor(
    private val installationIdProvider: UpdateChecker,
    private val platformInfo: AppUpdatePlatformInfo,
    private val userPreferencesRepository: UserPreferencesRepository
) : AppUpdateChecker {

    /**
     * Each call reads the persisted channel once through first(), so a channel change only affects
     * later checks. installationId comes from the injected UpdateChecker, which AppModule binds to
     * the installation id provider.
     */
    override suspend fun checkForUpdate(reason: AppUpdateCheckReason) = AppUpdateCheckContext(
        installationId = installationIdProvider.getInstallationId(),
        currentVersionCode = platformInfo.versionCode,
        sdkInt = platformInfo.sdkInt,
        channel = toUpdateChannel(
            buildChannel = platformInfo.buildChannel,
            channel = userPreferencesRepository.appUpdateChannelFlow.first()
        ),
        reason = reason,
        applicationId = platformInfo.applicationId
    )
}
