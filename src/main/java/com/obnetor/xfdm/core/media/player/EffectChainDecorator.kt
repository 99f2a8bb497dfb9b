package com.obnetor.xfdm.core.media.player

/**
 * The output size a pass produces from the size of the frame that enters the chain.
 */
interface EffectChainDecorator {
    fun decorateChain(inputSize: Anime4kFrameSize): Anime4kFrameSize
}
