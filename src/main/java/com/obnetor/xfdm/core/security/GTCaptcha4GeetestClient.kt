/*
 * Shows a GeeTest captcha over an activity and turns its callbacks into a suspending
 * CaptchaResult. Without a captcha id it fails at once; otherwise it builds a client, registers
 * success and failure listeners, and starts verification. The first listener to fire while the
 * coroutine is active resumes it and destroys the client; cancelling the coroutine cancels and
 * destroys the client instead. parseSuccess and parseFailure map the SDK's result strings to
 * succeeded, cancelled or failed results.
 */
package com.obnetor.xfdm.core.security

import android.app.Activity
import com.geetest.captcha.GTCaptcha4Client
import com.geetest.captcha.GTCaptcha4Config
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class GTCaptcha4GeetestClient @Inject constructor() : ActivityGuard {
    private val captchaId = "YOUR_GEETEST_CAPTCHA_ID".trim()

    /**
     * Computed once at construction; an id of only whitespace trims to nothing and counts as not
     * configured.
     */
    val isConfigured: Boolean = captchaId.length > 0

    override suspend fun verifyActivity(activity: Activity): CaptchaResult {
        if (!this.isConfigured) {
            return CaptchaResult.CaptchaFailed(
                code = "captcha_misconfigured",
                detail = "GEETEST_CAPTCHA_ID is not set",
            )
        }
        return suspendCancellableCoroutine { continuation ->
            val client = GTCaptcha4Client.getClient(activity)
            val config =
                GTCaptcha4Config.Builder()
                    .setLanguage("zh")
                    .setCanceledOnTouchOutside(false)
                    .build()

            client.init(this.captchaId, config)
                .addOnSuccessListener(
                    object : GTCaptcha4Client.OnSuccessListener {
                        override fun onSuccess(isSuccess: Boolean, result: String?) {
                            // Skips a continuation already resumed or cancelled, so a late or
                            // second callback does nothing.
                            if (!continuation.isActive) return
                            val captchaResult =
                                if (isSuccess) {
                                    parseSuccess(result)
                                } else {
                                    CaptchaResult.CaptchaFailed("captcha_failed", result)
                                }
                            continuation.resume(captchaResult)
                            client.destroy()
                        }
                    },
                )
                .addOnFailureListener(
                    object : GTCaptcha4Client.OnFailureListener {
                        override fun onFailure(result: String?) {
                            if (!continuation.isActive) return
                            continuation.resume(parseFailure(result))
                            client.destroy()
                        }
                    },
                )
            // runCatching keeps an exception from cancel or destroy from escaping the cancellation
            // handler.
            continuation.invokeOnCancellation { runCatching { client.cancel(); client.destroy() } }
            client.verifyWithCaptcha()
        }
    }

    /**
     * Succeeds only for a JSON object whose lot_number, captcha_output, pass_token and gen_time
     * are all non-blank; optString reads a missing key as empty, so a missing field fails. Null,
     * non-JSON or incomplete input becomes captcha_error with the raw string as detail.
     */
    fun parseSuccess(result: String?): CaptchaResult {
        val json = result?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (json != null) {
            val lotNumber = json.optString("lot_number")
            val captchaOutput = json.optString("captcha_output")
            val passToken = json.optString("pass_token")
            val genTime = json.optString("gen_time")
            if (lotNumber.isNotBlank() && captchaOutput.isNotBlank() && passToken.isNotBlank() && genTime.isNotBlank()) {
                return CaptchaResult.CaptchaSucceeded(
                    GeetestToken(
                        lotNumber = lotNumber,
                        captchaOutput = captchaOutput,
                        passToken = passToken,
                        genTime = genTime,
                    ),
                )
            }
        }
        return CaptchaResult.CaptchaFailed(code = "captcha_error", detail = result)
    }

    fun parseFailure(result: String?): CaptchaResult {
        val json = result?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Null or non-JSON input leaves code empty, which no cancellation check matches, so it
        // fails with the raw string as detail.
        val code = json?.optString("code").orEmpty()
        val detail =
            json?.optString("msg")?.takeIf { it.isNotBlank() }
                ?: result
        if (code in CLOSE_CODES) {
            return CaptchaResult.CaptchaCancelled
        }
        // Catches other codes mentioning close or cancel in any case, e.g. USER_CANCEL; code 500
        // with msg timeout instead fails with detail timeout.
        if (listOf("close", "cancel").any { code.contains(it, ignoreCase = true) }) {
            return CaptchaResult.CaptchaCancelled
        }
        return CaptchaResult.CaptchaFailed("captcha_failed", detail)
    }

    private companion object {
        val CLOSE_CODES = setOf("-14460", "user_error_close", "close")
    }
}
