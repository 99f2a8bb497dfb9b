package com.obnetor.xfdm.core.cast.internal

import android.net.Network
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

internal object SsdpDiscovery {
    private val searchTargets = listOf(
        "urn:schemas-upnp-org:device:MediaRenderer:1",
        "urn:schemas-upnp-org:device:MediaRenderer:2",
        "upnp:rootdevice",
        "ssdp:all",
    )

    private fun String.getHeader(name: String): String? {
        val prefix = "$name:"
        return lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith(prefix, ignoreCase = true) }
            ?.substring(prefix.length)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Setting `xfdm.ssdp.target` (host:port) sends the searches to that address instead of the
     * SSDP multicast group, and no multicast socket is opened.
     */
    private val searchAddress: InetSocketAddress?
        get() = System.getProperty("xfdm.ssdp.target")?.takeIf { it.isNotBlank() }
            ?.let { InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt()) }

    fun isRelevantResponse(response: SsdpResponse): Boolean {
        // USN and ST are joined and lowercased so either can match, for example a USN ending in
        // "urn:schemas-upnp-org:device:MediaRenderer:1". If both are null the signature is empty
        // and the response is rejected.
        val signature = listOfNotNull(response.uniqueServiceName, response.searchTarget)
            .joinToString("\n")
            .lowercase()
        return signature.contains("mediarenderer")
            || signature.contains("avtransport")
            || signature.contains("mediaserver")
            || signature.contains("upnp:rootdevice")
    }

    fun search(
        timeoutMs: Int = 15_000,
        bindNetwork: Network? = null,
        multicastInterface: NetworkInterface? = null,
        onNotifyUnavailable: () -> Unit = {},
    ): Flow<SsdpResponse> = flow {
        // The 250 ms timeout makes the reader wake regularly to recheck cancellation. Replies to
        // M-SEARCH arrive at this socket's ephemeral port.
        val unicastSocket = DatagramSocket(null).apply {
            reuseAddress = true
            soTimeout = 250
            bind(InetSocketAddress(0))
        }
        var multicastSocket: MulticastSocket? = null
        try {
            bindNetwork?.bindSocket(unicastSocket)
            // If the multicast socket cannot be opened, the caller is notified and the search
            // continues using only unicast replies.
            multicastSocket = if (searchAddress != null) null else runCatching {
                openMulticastSocket(bindNetwork, multicastInterface)
            }.onFailure {
                onNotifyUnavailable()
            }.getOrNull()

            emitAll(searchSockets(unicastSocket, multicastSocket, timeoutMs))
        } finally {
            unicastSocket.close()
            multicastSocket?.close()
        }
    }

    private fun openMulticastSocket(
        bindNetwork: Network?,
        multicastInterface: NetworkInterface?,
    ): MulticastSocket {
        // The socket is created unbound so that reuseAddress takes effect before port 1900 is
        // bound, which other SSDP listeners may share.
        return MulticastSocket(null as SocketAddress?).apply {
            reuseAddress = true
            soTimeout = 250
            bind(InetSocketAddress(1900))
            try {
                bindNetwork?.bindSocket(this)
                val group = InetAddress.getByName("239.255.255.250")
                if (multicastInterface != null) {
                    val groupSocketAddress = InetSocketAddress(group, 1900)
                    joinGroup(groupSocketAddress, multicastInterface)
                } else {
                    @Suppress("DEPRECATION")
                    joinGroup(group)
                }
            } catch (error: Exception) {
                // The caller receives no socket on failure, so this socket must release port 1900
                // here.
                close()
                throw error
            }
        }
    }

    fun searchSockets(
        unicast: DatagramSocket,
        multicast: DatagramSocket?,
        timeoutMs: Int,
    ): Flow<SsdpResponse> = channelFlow {
        val responseReader = launch(Dispatchers.IO) {
            receiveResponses(unicast)
        }
        val notifyReader = multicast?.let {
            launch(Dispatchers.IO) {
                receiveResponses(it)
            }
        }
        try {
            val target = searchAddress ?: InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900)
            var remainingMs = timeoutMs
            // With 15000 ms there are five 3000 ms rounds, sending 20 requests. With 4000 ms the
            // rounds wait 3000 ms and then 1000 ms. With zero or less nothing is sent and the flow
            // ends.
            while (remainingMs > 0 && isActive) {
                for (searchTarget in searchTargets) {
                    val request = buildSearchRequest(searchTarget)
                    unicast.send(DatagramPacket(request, request.size, target))
                }
                val waitMs = minOf(3_000, remainingMs)
                delay(waitMs.toLong())
                remainingMs -= waitMs
            }
        } finally {
            // Cancelling does not interrupt a blocked receive. Closing the sockets makes receive
            // throw, and the cancelled reader then returns.
            responseReader.cancel()
            notifyReader?.cancel()
            unicast.close()
            multicast?.close()
        }
    }

    private suspend fun ProducerScope<SsdpResponse>.receiveResponses(socket: DatagramSocket) {
        // 65,507 bytes is the largest UDP payload over IPv4. The buffer is reused, so each packet
        // is decoded before the next receive.
        val buffer = ByteArray(65_507)
        // Checks the reader coroutine's own job, not the producer scope.
        while (currentCoroutineContext().isActive) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (exception: SocketTimeoutException) {
                continue
            } catch (exception: Exception) {
                // An I/O error while the reader is still active fails the whole channelFlow. After
                // cancellation it only ends this reader.
                if (currentCoroutineContext().isActive) throw exception
                return
            }

            val response = parseResponse(String(packet.data, 0, packet.length, StandardCharsets.UTF_8))
            if (response != null && isRelevantResponse(response)) {
                // send suspends while the collector is slow, which in turn delays further
                // receives.
                send(response)
            }
        }
    }

    private fun buildSearchRequest(searchTarget: String): ByteArray {
        // MX 3 matches the 3-second wait per round. trimIndent leaves a trailing blank line, so
        // the output ends with CRLF CRLF, closing the header block.
        val request = """
            M-SEARCH * HTTP/1.1
            HOST: 239.255.255.250:1900
            MAN: "ssdp:discover"
            MX: 3
            ST: $searchTarget

        """.trimIndent().replace("\n", "\r\n") + "\r\n"
        return request.toByteArray(StandardCharsets.UTF_8)
    }

    fun parseResponse(text: String): SsdpResponse? {
        // Datagrams without LOCATION are dropped. ST falls back to NT so that NOTIFY announcements
        // from the multicast socket still get a target.
        val location = text.getHeader("LOCATION") ?: return null
        return SsdpResponse(
            location = location,
            uniqueServiceName = text.getHeader("USN"),
            searchTarget = text.getHeader("ST") ?: text.getHeader("NT"),
        )
    }
}
