/*
 * Plugs the stars ad SDK into AdSdkInitializer under source value 157. isSupported checks the
 * global disable flag and the block list, then probes the SDK facade, and any Throwable counts as
 * unsupported. initSdk parses a combined "appId|appSecret" string and builds StarsAdsConfig with a
 * PrivacyConfig drawn from EzvizAdDataInstance and the device helpers. It then forwards the SDK's
 * result to the caller's InitCallback. Each failure path shown ends in callback.onFail with a
 * numeric code rather than a thrown exception.
 */
package com.zj.ada.ys.biz.initializer

import android.content.Context
import android.location.Location
import androidx.annotation.Keep
import com.zj.ada.DeviceInfoHelper
import com.zj.ada.InitError
import com.zj.ada.LocationData
import com.zj.ada.SdkErrorLogger
import com.zj.ada.SdkGlobalConfig
import com.zj.ada.StarsAdsSdkFacade
import com.zj.ada.StarsInitListener
import com.zj.ada.core.api.PrivacyConfig
import com.zj.ada.core.bean.StarsAdsConfig
import com.zj.ada.ys.app.EzvizAdDataInstance
import com.zj.ada.ys.biz.manager.EzvizAdConfigManager
import com.zj.ada.ys.data.cache.EzvizAdVariable
import com.zj.ada.ys.ext.SdkLogger

@Keep
class StarsSdkInitializer : AdSdkInitializer {

    override fun getAdSource(): Int = 157

    override fun isSupported(): Boolean {
        if (SdkGlobalConfig.isSdkDisabled) return false
        // A null block list counts as not blocked, because null == true is false.
        if (SdkGlobalConfig.blockedSources?.contains(getAdSource()) == true) return false
        return try {
            // 访问 SDK 类，类不存在时抛出异常
            StarsAdsSdkFacade.instance
            true
        } catch (e: Throwable) {
            false
        }
    }

    override fun initSdk(context: Context, appId: String, callback: AdSdkInitializer.InitCallback?) {
        try {
            // For example, "1001|key" gives parts "1001" and "key". Segments after the second are
            // ignored, so "1001|a|b" uses "a" as the secret. Input with no separator fails with
            // code 1.
            val parts = appId.split("|")
            if (parts.size < 2) {
                callback?.onFail(1, "stars SDK appId 格式错误，需要 appId|appSecret")
                return
            }
            // A non-numeric first part, such as "x1|key", also fails with code 1. The return
            // inside run leaves initSdk altogether.
            val starsAppId = parts[0].toIntOrNull() ?: run {
                callback?.onFail(1, "stars SDK appId 不是有效整数")
                return
            }
            val appSecret = parts[1]
            SdkLogger.log("stars SDK 初始化 appId:$starsAppId")
            val privacyConfig = buildPrivacyConfig()
            val config = StarsAdsConfig.Builder()
                .appId(starsAppId)
                .appSecret(appSecret)
                .privacyConfig(privacyConfig)
                .wxAppId(EzvizAdVariable.wxAppIdSource.resolve(null))
                .logEnabled(SdkGlobalConfig.logEnabled)
                .build()
            StarsAdsSdkFacade.init(context.applicationContext, config, object : StarsInitListener {
                override fun onSuccess() {
                    SdkLogger.log("stars SDK 初始化成功")
                    callback?.onSuccess()
                }
                override fun onFail(error: InitError) {
                    SdkErrorLogger.log(
                        StringBuilder().append("stars SDK 初始化失败 code:").append(error.code).append(" msg:"),
                        error.message
                    )
                    // The SDK error code is a string, and a null or non-numeric value becomes 7.
                    // For example, "40" is passed on as 40 and "E12" becomes 7.
                    callback?.onFail(error.code?.toIntOrNull() ?: 7, error.message)
                }
            })
        } catch (e: Throwable) {
            // Anything thrown while building the config or calling init is reported as code 2 with
            // the exception message.
            callback?.onFail(2, e.message)
        }
    }

    /**
     * Left empty; this source's settings are passed through StarsAdsConfig in initSdk.
     */
    override fun setConfig() {}

    override fun getVersion(): String {
        return try {
            // Probes the facade the same way isSupported does, so a missing SDK yields an empty
            // string instead of the fixed version text.
            StarsAdsSdkFacade.instance
            "1.3.504"
        } catch (e: Throwable) { "" }
    }

    private fun buildPrivacyConfig(): PrivacyConfig {
        val privacyConfig = EzvizAdDataInstance.privacyConfig
        val applicationInfo = EzvizAdDataInstance.applicationInfo
        val locationData = LocationData().apply {
            address = DeviceInfoHelper.FeedbackPalette.currentAddress()
            city = DeviceInfoHelper.FeedbackPalette.currentCity()
            val deviceInfo = DeviceInfoHelper.FeedbackPalette
            // Starts at 0, so an exception, or no fix and no cached loc_time value, leaves the
            // timestamp at 0.
            var locationTime = 0L
            try {
                val location: Location? = deviceInfo.lastLocation()
                // 无定位时使用缓存的定位时间
                locationTime = location?.time ?: deviceInfo.prefs.getLong("loc_time", 0L)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            timestamp = locationTime
        }
        // Permission flags are copied from the host privacy config. Null identifiers become empty
        // strings, and a null installed-package list is passed as a null array.
        return PrivacyConfig.Builder()
            .canUsePhoneState(privacyConfig.isCanUsePhoneState)
            .canUseAndroidId(privacyConfig.isCanUseAndroidId)
            .canUseOaid(privacyConfig.isCanUseOaid)
            .canUseAppList(privacyConfig.isCanUseAppList)
            .canUseLocation(privacyConfig.isCanUseLocation)
            .devImei(applicationInfo.imei ?: "")
            .androidId(applicationInfo.androidId ?: "")
            .oaid(applicationInfo.oaid ?: "")
            .appList(EzvizAdConfigManager.installedPackages?.toTypedArray())
            .location(locationData)
            .build()
    }
}
