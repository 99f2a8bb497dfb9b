/*
 * Wraps an EzvizAdEngine as a public express feed ad. The constructor attaches two adapter objects
 * to the engine, and these turn engine callbacks into EzvizFeedAdListener and EzvizAdMediaListener
 * calls. Loading has two paths: preload with loadAd and then showAd, or loadAndShow straight into
 * a container. Both paths set the engine's ad type and container before requestAd. The token
 * overloads write into the shared param before delegating, and ad info given to listeners is read
 * from the engine at callback time.
 */
package com.zj.ada.ys.biz.feed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import com.zj.ada.ys.biz.EzvizAdError
import com.zj.ada.ys.biz.EzvizAdInfo
import com.zj.ada.ys.biz.EzvizAdMediaListener
import com.zj.ada.ys.biz.EzvizAdSDKInfoListener
import com.zj.ada.ys.biz.NativeAdType
import com.zj.ada.ys.biz.core.EzvizAdEngine
import com.zj.ada.ys.biz.loader.VideoAdListener
import com.zj.ada.ys.biz.param.EzvizAdParam
import com.zj.ada.ys.callback.AdSdkCallBack

/**
 * 萤石独立模块对外暴露的【信息流广告】
 */
@Keep
class EzvizFeedAd(
    private val context: Context,
    private val param: EzvizAdParam,
    private var feedAdListener: EzvizFeedAdListener
) {

    /**
     * Stays null until setAdMediaListener is called, so the safe calls in videoAdListener drop any
     * video events that arrive before then.
     */
    private var adMediaListener: EzvizAdMediaListener? = null

    private val ezvizAdEngine: EzvizAdEngine = EzvizAdEngine(context)

    private val adSdkCallBack: AdSdkCallBack = object : AdSdkCallBack {
        override fun onAdLoaded() {
            feedAdListener.onAdLoaded(getAdInfo())
        }

        override fun onAdClick() {
            feedAdListener.onAdClick(getAdInfo())
        }

        override fun onAdClose(adView: View?): Boolean {
            feedAdListener.onAdClose(getAdInfo())
            return false
        }

        override fun onAdFail(errorCode: Int, errorMsg: String) {
            // The first EzvizAdError argument records the engine's mode when the failure arrived:
            // 1 in fallback mode and 0 otherwise.
            val error = if (ezvizAdEngine.isFallbackMode) {
                EzvizAdError(1, errorCode, errorMsg)
            } else {
                EzvizAdError(0, errorCode, errorMsg)
            }
            feedAdListener.onAdError(error)
        }

        override fun onAdEmpty() {
            // An empty fill goes to onAdError like a failure, with first argument 0 and fixed code
            // 21.
            val error = EzvizAdError(0, 21, "广告加载为空")
            feedAdListener.onAdError(error)
        }

        override fun onAdExposed() {
            feedAdListener.onAdShow(getAdInfo())
        }
    }

    private val videoAdListener: VideoAdListener = object : VideoAdListener {
        override fun onVideoStart() {
            adMediaListener?.onVideoStart()
        }

        override fun onVideoFailed(errorCode: Int, errorMsg: String) {
            // Video failures always pass 1 as the first argument, whatever the fallback mode.
            adMediaListener?.onVideoError(EzvizAdError(1, errorCode, errorMsg))
        }

        override fun onVideoComplete() {
            adMediaListener?.onVideoComplete()
        }
    }

    /**
     * Kotlin runs initializers and init blocks in textual order. Both adapter properties must
     * therefore stay above this block, or null would be registered.
     */
    init {
        ezvizAdEngine.setCallBack(adSdkCallBack)
        ezvizAdEngine.setVideoListener(videoAdListener)
    }

    /**
     * 获取广告平台及SDK的版本信息。
     */
    fun getSDKInfo(): String {
        ezvizAdEngine.prepareSdkInfo(param)
        return ezvizAdEngine.querySdkInfo(param)
    }

    /**
     * 不会立即展示，适用于预加载时使用。
     */
    fun loadAd() {
        ezvizAdEngine.adType = NativeAdType.EXPRESS_FEED_AD
        // Clears any container left by an earlier loadAndShow, so the preload has no view; showAd
        // supplies one later. The second requestAd flag is true here and false in loadAndShow.
        ezvizAdEngine.container = null
        ezvizAdEngine.requestAd(param, true, false)
    }

    /**
     * 加载并展示。
     */
    fun loadAndShow(container: ViewGroup) {
        ezvizAdEngine.adType = NativeAdType.EXPRESS_FEED_AD
        ezvizAdEngine.container = container
        ezvizAdEngine.requestAd(param, false, false)
    }

    fun getSDKInfo(nativeInfo: Map<String, Any?>?, listener: EzvizAdSDKInfoListener) {
        ezvizAdEngine.querySdkInfo(param, listener)
    }

    fun loadAd(token: String) {
        // Writes into the shared param, so the token stays set for every later request on this
        // instance.
        param.token = token
        loadAd()
    }

    fun loadAndShow(container: ViewGroup, token: String) {
        param.token = token
        loadAndShow(container)
    }

    fun destroy() {
        ezvizAdEngine.release()
    }

    fun getAdInfo(): EzvizAdInfo {
        return ezvizAdEngine.currentAdInfo()
    }

    fun getBuyerId(advertisingId: Map<String, Any?>?): String {
        return ezvizAdEngine.buyerId()
    }

    /**
     * 检查广告是否就绪，是否可执行展示
     */
    fun isAdReady(): Boolean {
        return ezvizAdEngine.isAdReady()
    }

    fun setAdMediaListener(adMediaListener: EzvizAdMediaListener) {
        this.adMediaListener = adMediaListener
        // Re-registers the same adapter object. It reads the adMediaListener field at call time,
        // so the new listener gets the next video event.
        ezvizAdEngine.videoListener = videoAdListener
    }

    fun setFeedAdListener(feedAdListener: EzvizFeedAdListener) {
        this.feedAdListener = feedAdListener
        // The adapter reads the feedAdListener field on each callback, so after this assignment
        // every later event goes to the new listener.
        ezvizAdEngine.sdkCallBack = adSdkCallBack
    }

    /**
     * 仅支持 loadAd() 之后的展示
     */
    fun showAd(container: ViewGroup) {
        ezvizAdEngine.show(container)
    }

}
