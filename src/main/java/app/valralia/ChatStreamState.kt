/*
 * Chat stream events: subscription with a generation number, an interruption, or a nullable
 * message.
 */
package app.valralia

sealed interface ChatStreamState {
    data class Subscribed(val generation: Long) : ChatStreamState
    data object Interrupted : ChatStreamState
    data class Message(val message: ValraLiaChatMessage?) : ChatStreamState
}
