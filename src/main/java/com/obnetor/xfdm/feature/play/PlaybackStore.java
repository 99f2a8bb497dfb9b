package com.obnetor.xfdm.feature.play;

import playback.PlaybackSheet;

/**
 * Storage contract for a PlaybackSheet: save it, load it back, or clear it.
 */
public interface PlaybackStore {
    void clear();
    PlaybackSheet load();
    void save(PlaybackSheet playbackSheet);
}
