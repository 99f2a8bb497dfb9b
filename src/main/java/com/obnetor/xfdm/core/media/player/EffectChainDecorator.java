/*
 * Hook that takes an Anime4kFrameSize and returns a size for the decorated chain.
 */
package com.obnetor.xfdm.core.media.player;

public interface EffectChainDecorator {
    Anime4kFrameSize decorateChain(Anime4kFrameSize size);
}
