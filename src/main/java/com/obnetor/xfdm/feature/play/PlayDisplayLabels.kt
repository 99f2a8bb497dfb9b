/*
 * Display helpers for the player: fixed label lists, an aspect label lookup, one-to-one
 * conversions from stored video settings to player modes, and a mapping of stream results onto
 * access gates. The count formatters scale values from 10,000 up by dividing by 10,000.
 */
package com.obnetor.xfdm.feature.play

import app.brasanex.StreamResult
import com.obnetor.xfdm.core.datastore.XfdmVideoAspect
import com.obnetor.xfdm.core.datastore.XfdmVideoEnhancementMode
import com.obnetor.xfdm.core.media.PlayerVideoAspectMode
import com.obnetor.xfdm.core.media.PlayerVideoEnhancementMode

internal val sectionLabels = listOf(
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    ""
)

internal fun playerMappingAspectLabels() = listOf(
    XfdmVideoAspect.Original to "",
    XfdmVideoAspect.Ratio4x3 to "",
    XfdmVideoAspect.Ratio16x9 to "",
    XfdmVideoAspect.Fill to ""
)

/**
 * Searches the pairs in order; first throws NoSuchElementException if this value has no pair.
 */
fun XfdmVideoAspect.toAspectLabel(): String =
    playerMappingAspectLabels().first { it.first == this }.second

/**
 * Only the five gate results map to a state, and UpdateRequired carries its minimumVersionCode
 * along; any other result returns null, meaning no gate applies.
 */
fun StreamResult.toPlayerAction(): AccessGateState? = when (this) {
    is StreamResult.UpdateRequired -> AccessGateState.UpdateRequired(minimumVersionCode)
    StreamResult.IntegrityRequired -> AccessGateState.IntegrityRequired
    StreamResult.VerificationUnavailable -> AccessGateState.VerificationUnavailable
    StreamResult.ClientSessionUnavailable -> AccessGateState.ClientSessionUnavailable
    StreamResult.ServiceUnavailable -> AccessGateState.ServiceUnavailable
    else -> null
}

fun XfdmVideoAspect.toPlayerAspectMode(): PlayerVideoAspectMode = when (this) {
    XfdmVideoAspect.Original -> PlayerVideoAspectMode.Original
    XfdmVideoAspect.Ratio4x3 -> PlayerVideoAspectMode.Ratio4x3
    XfdmVideoAspect.Ratio16x9 -> PlayerVideoAspectMode.Ratio16x9
    XfdmVideoAspect.Fill -> PlayerVideoAspectMode.Fill
}

fun XfdmVideoEnhancementMode.toPlayerEnhancementMode(): PlayerVideoEnhancementMode = when (this) {
    XfdmVideoEnhancementMode.Off -> PlayerVideoEnhancementMode.Off
    XfdmVideoEnhancementMode.Standard -> PlayerVideoEnhancementMode.Standard
    XfdmVideoEnhancementMode.Anime4kFast -> PlayerVideoEnhancementMode.Anime4kFast
}

/**
 * From 10,000 up, it divides by 10,000.0 and applies the format pattern, so 25,000 becomes 2.5;
 * below that, it returns plain digits.
 */
private fun Int.formatCount(): String =
    if (this >= 10_000) "".format(this / 10_000.0) else toString()

/**
 * Long twin of formatCount with the same inclusive 10,000 threshold.
 */
private fun Long.formatLongCount(): String =
    if (this >= 10_000L) "".format(this / 10_000.0) else toString()
