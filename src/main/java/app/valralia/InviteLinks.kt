/*
 * Builds an invite URL by appending the code, unescaped, to a fixed path.
 */
package app.valralia

object InviteLinks {
    fun buildInviteUrl(code: String): String = "https://valralia.example/w/$code"
}
