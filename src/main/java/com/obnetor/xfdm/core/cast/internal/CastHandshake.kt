/*
 * Drives a UPnP load-then-play sequence through a SoapActionSender, using instance 0 for every
 * request. loadAndPlay runs setUri before play, so Play is only sent once the device has accepted
 * the URI. Each caught UpnpSoapFault is reported to onStage with a stage label before any retry or
 * rethrow.
 */
package com.obnetor.xfdm.core.cast.internal

import kotlinx.coroutines.delay

internal object CastHandshake {

    /**
     * Any failure of the GetTransportInfo request counts as not playing instead of throwing.
     */
    fun isPlaying(builder: SoapActionSender): Boolean {
        val res = runCatching {
            builder.buildUrl("GetTransportInfo", mapOf("InstanceID" to "0"), timeoutOverride = null)
        }.getOrNull() ?: return false
        val state = SoapParser.parseTransportState(SoapParser.getXmlElementText(res, "CurrentTransportState"))
        return state == UpnpTransportState.Playing || state == UpnpTransportState.Buffering
    }

    suspend fun play(builder: SoapActionSender, onStage: (stage: String, err: UpnpSoapFault) -> Unit) {
        // A first Play that succeeds returns at once. Only a UpnpSoapFault reaches the retries;
        // other exceptions propagate.
        val firstErr = try {
            sendPlay(builder)
            return
        } catch (e: UpnpSoapFault) {
            onStage("play", e)
            e
        }

        // Retry up to three times; the first fault is rethrown if the device still is not playing.
        repeat(3) {
            // The check comes before the resend, so a device that started late is not sent Play
            // again.
            delay(700)
            if (isPlaying(builder)) return
            try {
                sendPlay(builder)
                return
            } catch (e: UpnpSoapFault) {
                onStage("play_retry", e)
            }
        }

        // This final check covers a device that began playing after the last retry's fault.
        if (!isPlaying(builder)) throw firstErr
    }

    fun sendPlay(builder: SoapActionSender) {
        // Play and SetAVTransportURI pass a 20_000 timeout override, while the Stop and status
        // queries pass null.
        builder.buildUrl("Play", mapOf("InstanceID" to "0", "Speed" to "1"), timeoutOverride = 20_000)
    }

    fun setUri(
        builder: SoapActionSender,
        uri: String,
        metadata: String,
        onStage: (stage: String, err: UpnpSoapFault) -> Unit,
    ) {
        try {
            sendSetUri(builder, uri, metadata)
            return
        } catch (e: UpnpSoapFault) {
            onStage("set_uri", e)
        }

        // A failure of Stop is ignored; only the following SetAVTransportURI decides the outcome.
        runCatching { builder.buildUrl("Stop", mapOf("InstanceID" to "0"), timeoutOverride = null) }

        try {
            sendSetUri(builder, uri, metadata)
            return
        } catch (e: UpnpSoapFault) {
            onStage("set_uri_after_stop", e)
            // With empty metadata, the metadata-free attempt would repeat this exact request, so
            // the fault is thrown here.
            if (metadata.isEmpty()) throw e
        }

        try {
            // The last attempt sends no metadata, and its fault is thrown to the caller.
            sendSetUri(builder, uri, "")
        } catch (e2: UpnpSoapFault) {
            onStage("set_uri_without_metadata", e2)
            throw e2
        }
    }

    fun sendSetUri(builder: SoapActionSender, uri: String, metadata: String) {
        builder.buildUrl(
            "SetAVTransportURI",
            mapOf(
                "InstanceID" to "0",
                "CurrentURI" to uri,
                "CurrentURIMetaData" to metadata,
            ),
            timeoutOverride = 20_000,
        )
    }

    suspend fun loadAndPlay(
        builder: SoapActionSender,
        uri: String,
        metadata: String,
        onStage: (stage: String, err: UpnpSoapFault) -> Unit,
    ) {
        setUri(builder, uri, metadata, onStage)
        play(builder, onStage)
    }
}
