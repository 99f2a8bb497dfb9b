/*
 * Reports whether a format change needs the decoder reinitialized. That is true only for decoders
 * whose name has the given prefix, and only when the width or height differs.
 */
package com.obnetor.xfdm.core.media.player

import androidx.media3.common.Format

internal fun requiresReinit(decoderName: String, oldFormat: Format, newFormat: Format): Boolean {
    return decoderName.startsWith("c2.goldfish.") &&
        (oldFormat.width != newFormat.width || oldFormat.height != newFormat.height)
}
