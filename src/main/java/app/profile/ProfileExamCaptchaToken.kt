/*
 * Groups four captcha string values that travel together as one token.
 */
package app.profile

data class ProfileExamCaptchaToken(
    val lotNumber: String,
    val captchaOutput: String,
    val passToken: String,
    val genTime: String,
)
