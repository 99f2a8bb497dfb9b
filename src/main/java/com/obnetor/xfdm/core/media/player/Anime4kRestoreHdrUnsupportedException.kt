/*
 * An IllegalArgumentException whose fixed message restricts Anime4K Restore CNN M to SDR input.
 */
package com.obnetor.xfdm.core.media.player

class Anime4kRestoreHdrUnsupportedException :
    IllegalArgumentException("Anime4K Restore CNN M is limited to SDR input")
