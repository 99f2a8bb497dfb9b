/*
 * Contract for a frame processor: configured with input sizes and one output size, given frames as
 * int arrays with a timestamp, then released.
 */
package com.obnetor.xfdm.core.media.player;

import androidx.media3.common.VideoFrameProcessingException;

import java.util.List;

public interface FrameProcessor {
    void configure(List<Anime4kFrameSize> inputSizes, Anime4kFrameSize outputSize);

    void processFrame(int[] inputs, long timestamp) throws VideoFrameProcessingException;

    void release();
}
