/*
 * Plugs the Bugly crash SDK into the ObservabilityBackend interface. start builds a user strategy
 * from the analytics config and initialises reporting with the application context, logEvent
 * attaches key-value user data, and recordError posts a caught exception.
 */
package com.obnetor.xfdm.core.observability

import android.content.Context
import com.tencent.bugly.crashreport.CrashReport

internal object BuglyCrashBridge : ObservabilityBackend {
    override fun start(context: Context, config: AnalyticsConfig): Boolean {
        // Log upload and user info stay off, while native crash monitoring, ANR monitoring and
        // upload process follow the config flags.
        val strategy = CrashReport.UserStrategy(context.applicationContext).apply {
            setAppVersion(config.version)
            setAppChannel(config.channel)
            setBuglyLogUpload(false)
            setEnableUserInfo(false)
            setEnableNativeCrashMonitor(config.nativeCrashReportingEnabled)
            setEnableANRCrashMonitor(config.anrReportingEnabled)
            setUploadProcess(config.isMainProcess)
        }
        // The xfdm.supabase.url setting points the app at another backend, which takes the uploads too.
        System.getProperty("xfdm.supabase.url")?.let { CrashReport.setServerUrl(it.trim() + "/rqd/async") }
        CrashReport.initCrashReport(context.applicationContext, config.appId, config.debugLogging, strategy)
        // Always returns true, so a failure inside initCrashReport surfaces as a thrown exception
        // rather than false.
        return true
    }

    override fun logEvent(context: Context, key: String, value: String) {
        CrashReport.putUserData(context.applicationContext, key, value)
    }

    override fun recordError(error: Throwable) {
        CrashReport.postCatchedException(error)
    }
}
