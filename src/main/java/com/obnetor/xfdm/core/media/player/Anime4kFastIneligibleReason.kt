/*
 * Reasons Anime4K Fast is rejected: HDR input, texture dimensions, or texture byte budget.
 */
package com.obnetor.xfdm.core.media.player

enum class Anime4kFastIneligibleReason { Hdr, TextureSize, TextureBudget }
