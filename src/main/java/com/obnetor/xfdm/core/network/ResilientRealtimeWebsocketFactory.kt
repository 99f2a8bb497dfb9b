/*
 * Builds each realtime socket from a URL and returns it only after the connection opens.
 */
package com.obnetor.xfdm.core.network

import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.realtime.websocket.RealtimeWebsocketFactory
import kotlinx.serialization.json.Json
import okhttp3.Request
import okhttp3.WebSocket

@OptIn(SupabaseInternal::class)
internal class ResilientRealtimeWebsocketFactory(
    private val webSocketFactory: WebSocket.Factory,
    private val json: Json = Json {
        /**
         * Incoming fields without a matching property are skipped, and null properties are left
         * out when encoding.
         */
        ignoreUnknownKeys = true
        explicitNulls = false
    },
) : RealtimeWebsocketFactory {
    override suspend fun create(url: String): ResilientRealtimeWebsocket =
        ResilientRealtimeWebsocket(
            webSocketFactory = webSocketFactory,
            request = Request.Builder().url(url).build(),
            json = json,
        ).also { socket -> socket.awaitConnected() }
}
