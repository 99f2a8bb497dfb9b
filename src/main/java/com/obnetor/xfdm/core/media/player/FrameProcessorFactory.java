/*
 * Builds a FrameProcessor for one Anime4kPassDefinition with an Android Context.
 */
package com.obnetor.xfdm.core.media.player;

import android.content.Context;

public interface FrameProcessorFactory {
    FrameProcessor create(Context context, Anime4kPassDefinition definition);
}
