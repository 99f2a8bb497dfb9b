package com.obnetor.xfdm.core.cast

/** A renderer found by discovery; [deviceId] is its UPnP UDN. */
data class CastDeviceInfo(
    val deviceId: String,
    val friendlyName: String,
)
