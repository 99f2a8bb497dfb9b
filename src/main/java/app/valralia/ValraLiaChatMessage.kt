/*
 * Holds one chat message, and its toString hides the message text.
 */
package app.valralia

import java.time.Instant

data class ValraLiaChatMessage(
    val roomId: String,
    val messageId: String,
    val memberId: String,
    val text: String,
    val sentAt: Instant,
) {
    /**
     * Prints only the UTF-16 length, so "hello" shows as <5 chars>; equality still compares the
     * full text.
     */
    override fun toString(): String =
        "ValraLiaChatMessage(roomId=$roomId, messageId=$messageId, memberId=$memberId, text=<${text.length} chars>, sentAt=$sentAt)"
}
