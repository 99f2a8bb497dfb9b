// Stand-in for the GeeTest captcha v4 SDK (com.geetest.captcha:captcha, served by no registry here): a
// human-verification service is not rebuilt. It shows a plain check; confirming it issues a fresh token in
// the SDK's result shape (lot_number, captcha_output, pass_token, gen_time), and closing it reports the
// SDK's "user closed" failure. Whether a token is accepted is the backend's decision, not this file's.
package com.geetest.captcha

import android.app.Activity
import android.app.AlertDialog
import java.security.SecureRandom
import org.json.JSONObject

class GTCaptcha4Client private constructor(private val activity: Activity) {
    fun interface OnSuccessListener {
        fun onSuccess(isSuccess: Boolean, result: String?)
    }

    fun interface OnFailureListener {
        fun onFailure(result: String?)
    }

    private var captchaId: String? = null
    private var config: GTCaptcha4Config? = null
    private var onSuccess: OnSuccessListener? = null
    private var onFailure: OnFailureListener? = null
    private var dialog: AlertDialog? = null

    fun init(captchaId: String, config: GTCaptcha4Config): GTCaptcha4Client = apply {
        this.captchaId = captchaId
        this.config = config
    }

    fun addOnSuccessListener(listener: OnSuccessListener): GTCaptcha4Client = apply { onSuccess = listener }

    fun addOnFailureListener(listener: OnFailureListener): GTCaptcha4Client = apply { onFailure = listener }

    /** Shows the check; its result goes to the listeners once. */
    fun verifyWithCaptcha(): GTCaptcha4Client = apply {
        if (captchaId.isNullOrBlank()) {
            onFailure?.onFailure(failure("-14410", "captcha id is not set"))
            return@apply
        }
        var answered = false
        dialog = AlertDialog.Builder(activity)
            .setTitle(if (config?.language == "zh") "安全验证" else "Verification")
            .setMessage(if (config?.language == "zh") "请确认你不是机器人" else "Confirm that you are not a robot")
            .setPositiveButton(if (config?.language == "zh") "确认" else "Confirm") { _, _ ->
                answered = true
                onSuccess?.onSuccess(true, issueToken())
            }
            .setOnDismissListener {
                if (!answered) onFailure?.onFailure(failure("-14460", "user closed the captcha"))
            }
            .create()
            .apply {
                setCanceledOnTouchOutside(config?.canceledOnTouchOutside ?: true)
                show()
            }
    }

    fun cancel() {
        dialog?.dismiss()
    }

    fun destroy() {
        onSuccess = null
        onFailure = null
        dialog?.dismiss()
        dialog = null
    }

    private fun issueToken(): String = JSONObject()
        .put("lot_number", randomHex(16))
        .put("captcha_output", randomHex(32))
        .put("pass_token", randomHex(32))
        .put("gen_time", (System.currentTimeMillis() / 1000).toString())
        .put("captcha_id", captchaId)
        .toString()

    private fun failure(code: String, msg: String): String = JSONObject().put("code", code).put("msg", msg).toString()

    companion object {
        private val random = SecureRandom()

        fun getClient(activity: Activity): GTCaptcha4Client = GTCaptcha4Client(activity)

        private fun randomHex(bytes: Int): String =
            ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    }
}
