/*
 * Names four transport states: playing, paused, stopped and buffering.
 */
package com.obnetor.xfdm.core.cast.internal

internal enum class UpnpTransportState { Playing, Paused, Stopped, Buffering }
