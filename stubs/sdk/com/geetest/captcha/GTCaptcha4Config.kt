// Stand-in for the GeeTest captcha v4 SDK (see GTCaptcha4Client.kt): its display options.
package com.geetest.captcha

class GTCaptcha4Config private constructor(val language: String?, val canceledOnTouchOutside: Boolean) {
    class Builder {
        private var language: String? = null
        private var canceledOnTouchOutside = true

        fun setLanguage(language: String): Builder = apply { this.language = language }

        fun setCanceledOnTouchOutside(canceled: Boolean): Builder = apply { canceledOnTouchOutside = canceled }

        fun build(): GTCaptcha4Config = GTCaptcha4Config(language, canceledOnTouchOutside)
    }
}
