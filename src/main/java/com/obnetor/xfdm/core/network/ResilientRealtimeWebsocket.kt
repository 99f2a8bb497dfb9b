/*
 * Adapts an OkHttp WebSocket to the realtime client's socket interface, decoding each incoming
 * frame as JSON into a bounded queue and encoding outgoing messages the same way. Two one-way
 * flags split the ends: disconnect marks a local close, while fail records the first socket error
 * and passes it to connection waiters, receivers and disconnect waiters. Once either flag is set,
 * incoming and outgoing messages are dropped.
 */
package com.obnetor.xfdm.core.network

import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.realtime.RealtimeMessage
import io.github.jan.supabase.realtime.websocket.RealtimeWebsocket
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

@OptIn(SupabaseInternal::class)
internal class ResilientRealtimeWebsocket(
    webSocketFactory: WebSocket.Factory,
    request: Request,
    private val json: Json,
) : RealtimeWebsocket {
    private val connectedSignal = CompletableDeferred<Unit>()
    private val disconnectSignal = CompletableDeferred<Unit>()
    private val incomingChannel = Channel<RealtimeMessage>(capacity = 64)
    /**
     * disconnected marks a local close and failed the first error; neither is reset, and fail does
     * nothing once disconnected is set.
     */
    private val disconnected = AtomicBoolean(false)
    private val failed = AtomicBoolean(false)

    /**
     * Stays true after a failure; only disconnect turns it false.
     */
    override val hasIncomingMessages: Boolean
        get() = !disconnected.get()

    private val socket: WebSocket = webSocketFactory.newWebSocket(
        request,
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                handleIncoming(webSocket, text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                handleIncoming(webSocket, bytes.utf8())
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                fail(IOException("Realtime WebSocket closed with code $code"))
            }

            // Returns the peer's close code and reason before treating the closing as a failure.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
                fail(IOException("Realtime WebSocket closing with code $code"))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                fail(t)
            }

            override fun onOpen(webSocket: WebSocket, response: Response) {
                connectedSignal.complete(Unit)
            }
        },
    )

    /**
     * If the open never happens, because the socket failed or the caller was cancelled, the socket
     * is torn down before the error is rethrown.
     */
    suspend fun awaitConnected() {
        try {
            connectedSignal.await()
        } catch (e: Exception) {
            disconnect()
            throw e
        }
    }

    override suspend fun send(message: RealtimeMessage) {
        val payload = json.encodeToString(RealtimeMessage.serializer(), message)
        // The message is encoded before this check, and when the socket is already closed or
        // failed it is dropped without an error.
        if (disconnected.get() || failed.get()) {
            return
        }

        val queued = try {
            socket.send(payload)
        } catch (e: Exception) {
            fail(e)
            false
        }
        // OkHttp's send reports false when it will not queue the frame, such as after closing has
        // begun; that counts as a failure.
        if (!queued) {
            fail(IOException("Realtime WebSocket rejected an outgoing message"))
        }
    }

    override suspend fun receive(): RealtimeMessage = incomingChannel.receive()

    override suspend fun blockUntilDisconnect() {
        disconnectSignal.await()
    }

    override fun disconnect() {
        if (!disconnected.compareAndSet(false, true)) {
            return
        }

        incomingChannel.cancel()
        socket.cancel()
        connectedSignal.cancel()
        disconnectSignal.complete(Unit)
    }

    private fun handleIncoming(
        webSocket: WebSocket,
        payload: String,
    ) {
        if (disconnected.get() || failed.get()) {
            return
        }

        val message = try {
            json.decodeFromString(RealtimeMessage.serializer(), payload)
        } catch (e: Exception) {
            fail(e)
            webSocket.cancel()
            return
        }

        // With 64 messages already queued and unread, the next one fails the socket and cancels
        // it.
        if (!incomingChannel.trySend(message).isSuccess) {
            fail(IOException("Realtime WebSocket incoming buffer overflow"))
            webSocket.cancel()
        }
    }

    private fun fail(throwable: Throwable) {
        if (disconnected.get() || !failed.compareAndSet(false, true)) {
            return
        }

        connectedSignal.completeExceptionally(throwable)
        incomingChannel.close(throwable)
        disconnectSignal.complete(Unit)
    }
}
