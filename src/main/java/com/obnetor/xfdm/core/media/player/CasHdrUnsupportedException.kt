/*
 * Signals that CAS sharpening was asked to process HDR frames, which it rejects.
 */
package com.obnetor.xfdm.core.media.player

class CasHdrUnsupportedException : IllegalArgumentException("CAS sharpening supports SDR playback frames only")
