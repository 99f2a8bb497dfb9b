/*
 * Drives DLNA renderers from Android. A discovery coroutine on a private scope streams SSDP
 * replies through discoverRenderers into the services map and the devices list of stateFlow. play
 * looks up a discovered service by device id, runs the load-and-play handshake, then records its
 * control URL in currentUrl. Later pause, seek, reconnect and stop calls, and the once-per-second
 * position poll, send SOAP actions to that URL with the remembered serviceType. The generation
 * counter keeps superseded discovery runs from writing state, and seekTarget links seekTo and play
 * with the poll.
 */
package com.obnetor.xfdm.core.cast

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.util.Log
import com.obnetor.xfdm.core.cast.internal.AvTransportService
import com.obnetor.xfdm.core.cast.internal.CastHandshake
import com.obnetor.xfdm.core.cast.internal.DidlMetadata
import com.obnetor.xfdm.core.cast.internal.SoapActionSender
import com.obnetor.xfdm.core.cast.internal.SoapClient
import com.obnetor.xfdm.core.cast.internal.SoapParser
import com.obnetor.xfdm.core.cast.internal.SsdpDiscovery
import com.obnetor.xfdm.core.cast.internal.UpnpSoapFault
import com.obnetor.xfdm.core.cast.internal.UpnpTransportState
import com.obnetor.xfdm.core.cast.internal.discoverRenderers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.cancellation.CancellationException

/**
 * DLNA DMR casting client. Discovers renderers over SSDP and drives them
 * through UPnP AVTransport SOAP actions.
 *
 * Discovery and control are bound to the device's Wi-Fi [Network].
 */
class DlnaCastClient(
    context: Context,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : CastPlayer {

    private val soapClient = SoapClient()
    private val context = context.applicationContext
    /**
     * SupervisorJob keeps one failed child, such as a discovery run or poll loop, from cancelling
     * the scope, so later launches still work.
     */
    private val scope = CoroutineScope(SupervisorJob() + io)

    private var discoveryJob: Job? = null
    /**
     * Keyed by renderer UDN, which is also the deviceId exposed in CastDeviceInfo; startDiscovery
     * clears only the state list, so entries from earlier runs stay available to play.
     */
    private val services = ConcurrentHashMap<String, AvTransportService>()
    private val stateFlow = MutableStateFlow(CastEngineState())
    private var positionJob: Job? = null
    /**
     * Control URL of the renderer that last accepted play; null means nothing is connected, which
     * makes avTransport a no-op and ends the poll loop.
     */
    private var currentUrl: String? = null
    /** Last seek target (ms); polled positions stay bounded until the renderer catches up. */
    private var seekTarget: Long? = null
    /**
     * Reset to this default by stop; play overwrites it with the connected service's own type.
     */
    private var serviceType = "urn:schemas-upnp-org:service:AVTransport:1"

    /**
     * Discovery-run counter. [startDiscovery] and [stopDiscovery] bump it, so
     * replies from an older run leave the state untouched.
     */
    @Volatile
    private var generation: Long = 0

    override val state: StateFlow<CastEngineState> = stateFlow.asStateFlow()

    /**
     * Fire-and-forget: unlike sleep, it returns before the renderer has been told to stop.
     */
    override fun release() { enqueueStop() }

    /**
     * Blocks the calling thread until the queued stop finishes or ms elapses, whichever comes
     * first; a negative ms is clamped to 0, so the wait returns at once. It also returns normally
     * on timeout, so the stop can still be running afterwards.
     */
    override fun sleep(ms: Long) {
        val done = CountDownLatch(1)
        enqueueStop { done.countDown() }
        done.await(ms.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
    }

    override fun stopDiscovery() {
        // Bumping before cancelling makes a run still inside collect drop its results, and its
        // finally block then leaves discovering and lastError alone.
        generation += 1
        discoveryJob?.cancel()
        discoveryJob = null
        stateFlow.update { it.copy(discovering = false) }
    }

    override fun startDiscovery() {
        // A running discovery is kept rather than restarted, so repeated calls neither reset the
        // list nor bump the counter.
        if (discoveryJob?.isActive == true) return
        // The connected device stays listed while every other entry is dropped, to be refilled by
        // the new run.
        stateFlow.update { s ->
            s.copy(
                devices = s.devices.filter { it.deviceId == s.connectedDeviceId },
                discovering = true,
                lastError = null,
            )
        }
        // The new value is captured for this run; discover compares it with generation before each
        // state write.
        val gen = ++generation
        discoveryJob = scope.launch {
            discover(gen)
        }
    }

    /** Tears down discovery, a running position poll, and the current stream, then runs [onDone]. */
    private fun enqueueStop(onDone: (() -> Unit)? = null) {
        stopDiscovery()
        // stop runs on the scope, and runCatching plus finally make onDone fire even if stop
        // throws, which is what releases the latch in sleep.
        scope.launch {
            try {
                runCatching { stop() }
            } finally {
                onDone?.invoke()
            }
        }
    }

    /**
     * SSDP discovery: search replies are resolved into AVTransport services by
     * [discoverRenderers], then stored in [services] and folded into
     * [CastEngineState.devices].
     */
    private suspend fun discover(gen: Long) {
        var found = false
        var wifiLock: WifiManager.MulticastLock? = null
        val replies = AtomicInteger()
        val failures = AtomicInteger()
        try {
            // A multicast lock lets the Wi-Fi chip deliver multicast packets.
            wifiLock = (context.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.createMulticastLock("xfdm-dlna")?.apply {
                    // Not reference counted, so the single release in finally frees the lock.
                    setReferenceCounted(false)
                    acquire()
                }

            // Null when no Wi-Fi network exists; findInterface then returns null too, and both
            // nulls are passed on to SsdpDiscovery.
            val network = findWifiNetwork()
            SsdpDiscovery.search(bindNetwork = network, multicastInterface = findInterface(network), onNotifyUnavailable = { logNotifyFailure() })
                .onEach { replies.incrementAndGet() }
                .discoverRenderers(
                    fetchXml = { url -> runInterruptible(io) { soapClient.fetchXml(url, network) } },
                    onFailure = { stage -> logDiscoverFailure(failures, stage) },
                )
                .collect { service ->
                    currentCoroutineContext().ensureActive()
                    // A newer discovery run superseded this one; drop its results.
                    if (gen != generation) return@collect
                    // A repeated UDN replaces the stored service; in the list the old entry is
                    // filtered out and the new one appended, so a re-announced device moves to the
                    // end.
                    services[service.udn] = service
                    found = true
                    stateFlow.update { s ->
                        s.copy(devices = s.devices.filter { it.deviceId != service.udn } + CastDeviceInfo(deviceId = service.udn, friendlyName = service.friendlyName))
                    }
                }
            // replies counts raw SSDP replies before resolution and failures counts failed
            // resolution stages, so both can differ from the number of devices found.
            Log.i("XfdmCast", "event=discover complete=true ssdp=${replies.get()} failures=${failures.get()} found=$found")
        } catch (e: CancellationException) {
            // Cancellation must propagate; the generic catch below would otherwise log it as a
            // socket failure.
            throw e
        } catch (_: Exception) {
            Log.i("XfdmCast", "event=discover_failure stage=socket")
        } finally {
            runCatching { wifiLock?.takeIf { it.isHeld }?.release() }
            // Only the latest run clears the flag.
            if (gen == generation) {
                // Because startDiscovery keeps the connected device, a run that finds nothing new
                // reports no error while something is connected.
                stateFlow.update { s -> s.copy(discovering = false, lastError = if (s.devices.isEmpty()) CastEngineError.DiscoveryFailed else null) }
            }
        }
    }

    private fun logNotifyFailure() {
        Log.i("XfdmCast", "event=discover_failure stage=notify")
    }

    private fun logDiscoverFailure(failures: AtomicInteger, stage: String) {
        failures.incrementAndGet()
        Log.i("XfdmCast", "event=discover_failure stage=$stage")
    }

    override suspend fun play(request: CastPlayRequest) {
        // The old poll must be gone before the new device is set up, or it would keep polling the
        // previous control URL.
        positionJob?.cancelAndJoin()
        positionJob = null

        // Only devices discovered by this client can be played; an unknown id fails before any
        // network call.
        val targetService = services[request.deviceId] ?: run {
            stateFlow.update { it.copy(lastError = CastEngineError.DeviceUnreachable) }
            throw CastPlayException(CastEngineError.DeviceUnreachable)
        }

        withContext(io) {
            try {
                val metadata = DidlMetadata.build(request.uri, request.title, request.mimeType, request.artworkUrl)
                val network = findWifiNetwork()
                CastHandshake.loadAndPlay(
                    SoapActionSender { action, arguments, timeoutMs ->
                        soapClient.sendSoapAction(targetService.controlUrl, targetService.serviceType, action, arguments, network, timeoutMs)
                    },
                    request.uri,
                    metadata,
                ) { stage, fault ->
                    Log.i("XfdmCast", "event=cast_fault stage=$stage http=${fault.httpStatus} upnp=${fault.upnpErrorCode ?: "-"}")
                }
                // A start position of at least one second is applied as a separate Seek after the
                // handshake; for 90500 ms the target is 0:01:30. A failed Seek is swallowed, and
                // play still reports success.
                val startMs = request.startPositionMs.coerceAtLeast(0L)
                if (startMs >= 1000L) {
                    // Give the renderer a moment to load the stream before seeking.
                    delay(400)
                    runCatching {
                        soapClient.sendSoapAction(
                            targetService.controlUrl,
                            targetService.serviceType,
                            "Seek",
                            mapOf("InstanceID" to "0", "Unit" to "REL_TIME", "Target" to formatTime(startMs)),
                            findWifiNetwork(),
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown first because CancellationException is itself an Exception and would
                // otherwise be reported as DeviceUnreachable.
                throw e
            } catch (fault: UpnpSoapFault) {
                // A SOAP fault means the renderer answered but refused, so it is reported as
                // DeviceRejected with its UPnP code; any other exception counts as
                // DeviceUnreachable.
                stateFlow.update { it.copy(lastError = CastEngineError.DeviceRejected) }
                throw CastPlayException(CastEngineError.DeviceRejected, fault.upnpErrorCode, fault)
            } catch (e: Exception) {
                Log.i("XfdmCast", "event=cast_unreachable type=${e.javaClass.simpleName}")
                stateFlow.update { it.copy(lastError = CastEngineError.DeviceUnreachable) }
                throw CastPlayException(CastEngineError.DeviceUnreachable, cause = e)
            }
        }

        // Set only after the handshake succeeds, so a failed play leaves the previous currentUrl
        // and serviceType in place.
        currentUrl = targetService.controlUrl
        serviceType = targetService.serviceType

        val startPos = request.startPositionMs.coerceAtLeast(0L)
        // Positions below one second were never sought, so there is no target to hold the poll to.
        seekTarget = startPos.takeIf { it >= 1000L }

        // durationMs starts at zero until the poll reads a positive duration from the renderer.
        stateFlow.update { s ->
            s.copy(
                connectedDeviceId = request.deviceId,
                playback = CastEnginePlayback.Playing,
                positionMs = startPos,
                durationMs = 0L,
                lastError = null,
            )
        }
        startPositionPolling()
    }

    /**
     * With no connected renderer, avTransport returns without sending and the Stopped update is
     * skipped; either way the state ends Idle, because a failed Stop is swallowed by runCatching
     * and the final update overwrites Stopped.
     */
    override suspend fun stop() {
        positionJob?.cancelAndJoin()
        positionJob = null
        runCatching {
            avTransport("Stop", mapOf("InstanceID" to "0")) {
                it.copy(connectedDeviceId = null, playback = CastEnginePlayback.Stopped, positionMs = 0L, durationMs = 0L)
            }
        }
        positionJob?.cancel()
        positionJob = null
        // Clearing currentUrl also ends the condition of any poll loop still running.
        currentUrl = null
        serviceType = "urn:schemas-upnp-org:service:AVTransport:1"
        stateFlow.update {
            it.copy(connectedDeviceId = null, playback = CastEnginePlayback.Idle, positionMs = 0L, durationMs = 0L)
        }
    }

    override suspend fun reconnect() {
        // Resumes with Play at normal speed on the current control URL; the media is not loaded
        // again.
        avTransport("Play", mapOf("InstanceID" to "0", "Speed" to "1")) {
            it.copy(playback = CastEnginePlayback.Playing)
        }
    }

    override suspend fun pause() {
        avTransport("Pause", mapOf("InstanceID" to "0")) {
            it.copy(playback = CastEnginePlayback.Paused)
        }
    }

    override suspend fun seekTo(ms: Long) {
        val targetMs = ms.coerceAtLeast(0L)
        val target = formatTime(targetMs)
        // Remember the seek target so stale polled positions are ignored.
        seekTarget = targetMs
        // The state jumps to the target only after the renderer accepts the Seek; seekTarget is
        // set beforehand so a poll running meanwhile is already held.
        avTransport("Seek", mapOf("InstanceID" to "0", "Unit" to "REL_TIME", "Target" to target)) { s ->
            s.copy(positionMs = targetMs)
        }
    }

    /**
     * Sends an AVTransport action to the connected renderer and applies [update]
     * to the state once it succeeds.
     */
    private suspend fun avTransport(
        action: String,
        arguments: Map<String, String>,
        update: (CastEngineState) -> CastEngineState,
    ) {
        // No connected renderer means no request and no state change, not an error.
        val url = currentUrl ?: return
        try {
            withContext(io) {
                soapClient.sendSoapAction(url, serviceType, action, arguments, network = findWifiNetwork())
            }
            // update runs only after the SOAP call returns, so the state reflects only commands
            // the renderer accepted.
            stateFlow.update(update)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Playback is marked Error before throwing, so observers of state see the failure even
            // if the caller ignores the exception.
            stateFlow.update { it.copy(playback = CastEnginePlayback.Error, lastError = CastEngineError.TransportFailed) }
            throw IllegalStateException("AVTransport $action failed")
        }
    }

    /** Polls the renderer's position and transport state every second. */
    private fun startPositionPolling() {
        positionJob?.cancel()
        positionJob = scope.launch {
            // The loop ends on cancellation or once stop clears currentUrl; runCatching keeps one
            // failed poll from ending it.
            while (isActive && currentUrl != null) {
                runCatching { updatePosition() }
                delay(1000)
            }
        }
    }

    /**
     * Makes up to four blocking SOAP calls in sequence on the scope's dispatcher, all on the same
     * network lookup.
     */
    private fun updatePosition() {
        val url = currentUrl ?: return
        val network = findWifiNetwork()

        val posXml = soapClient.sendSoapAction(url, serviceType, "GetPositionInfo", mapOf("InstanceID" to "0"), network = network)
        val rel = SoapParser.parseTimeMillis(SoapParser.getXmlElementText(posXml, "RelTime"))
        var duration = SoapParser.parseTimeMillis(SoapParser.getXmlElementText(posXml, "TrackDuration"))
        // A missing or zero TrackDuration triggers the fallback; a failed GetMediaInfo yields
        // null, and the known duration is then kept.
        if (duration == null || duration <= 0L) {
            // Fall back to GetMediaInfo: MediaDuration, then its TrackDuration.
            duration = runCatching {
                val mediaXml = soapClient.sendSoapAction(url, serviceType, "GetMediaInfo", mapOf("InstanceID" to "0"), network = network)
                SoapParser.parseTimeMillis(SoapParser.getXmlElementText(mediaXml, "MediaDuration"))
                    ?: SoapParser.parseTimeMillis(SoapParser.getXmlElementText(mediaXml, "TrackDuration"))
            }.getOrNull()
        }

        // Best-effort: a GetTransportInfo failure keeps the position and duration already read.
        var hostError = false
        val transportState: UpnpTransportState? = runCatching {
            val transportXml = soapClient.sendSoapAction(url, serviceType, "GetTransportInfo", mapOf("InstanceID" to "0"), network = network)
            // An ERROR_OCCURRED status takes priority over whatever transport state is parsed
            // below.
            hostError = SoapParser.getXmlElementText(transportXml, "CurrentTransportStatus")
                .equals("ERROR_OCCURRED", ignoreCase = true)
            SoapParser.parseTransportState(SoapParser.getXmlElementText(transportXml, "CurrentTransportState"))
        }.getOrNull()

        // Drop position reports the renderer hasn't caught up to yet after a seek so a
        // slow renderer can't snap the bar back.
        val position = rel?.takeIf { SoapParser.isStale(it, stateFlow.value.positionMs, seekTarget) }
        // Clear the seek hold once an accepted position arrives.
        if (position != null && position > 0L) seekTarget = null
        // positionMs and durationMs keep their previous values whenever the new reading is
        // rejected, missing or zero.
        stateFlow.update { s ->
            s.copy(
                playback = if (hostError) {
                    CastEnginePlayback.Error
                } else {
                    when (transportState) {
                        null -> s.playback // GetTransportInfo failed; leave state alone
                        UpnpTransportState.Playing -> CastEnginePlayback.Playing
                        UpnpTransportState.Paused -> CastEnginePlayback.Paused
                        UpnpTransportState.Stopped -> CastEnginePlayback.Stopped
                        UpnpTransportState.Buffering -> CastEnginePlayback.Buffering
                    }
                },
                positionMs = position ?: s.positionMs,
                durationMs = duration?.takeIf { it > 0L } ?: s.durationMs,
            )
        }
    }

    /** Resolves the [NetworkInterface] backing [network]. */
    private fun findInterface(network: Network?): NetworkInterface? {
        // Each step can end in null: no ConnectivityManager, no network, no link properties, or no
        // interface by that name.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val net = network ?: return null
        val iface = cm.getLinkProperties(net)?.interfaceName ?: return null
        return runCatching { NetworkInterface.getByName(iface) }.getOrNull()
    }

    /** Returns the first network with Wi-Fi transport, or null. */
    private fun findWifiNetwork(): Network? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        // When several Wi-Fi networks exist, the order of allNetworks decides which one is used.
        return cm.allNetworks.firstOrNull { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
    }

    private companion object {
        /**
         * Truncates to whole seconds and formats H:MM:SS without capping hours: 3725999 ms gives
         * 3725 s, which is 1:02:05.
         */
        fun formatTime(ms: Long): String {
            val totalSec = ms / 1000
            val h = totalSec / 3600
            val m = (totalSec % 3600) / 60
            val s = totalSec % 60
            return "%d:%02d:%02d".format(h, m, s)
        }
    }
}
