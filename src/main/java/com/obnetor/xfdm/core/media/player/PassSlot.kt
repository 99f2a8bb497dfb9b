package com.obnetor.xfdm.core.media.player

/**
 * Where a compiled pass reads or writes: the source frame, the program's output, or one of the
 * reusable intermediate textures.
 */
sealed interface PassSlot {
    data object Input : PassSlot

    data object Output : PassSlot

    data class Intermediate(val index: Int) : PassSlot
}
