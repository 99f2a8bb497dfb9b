package com.obnetor.xfdm.feature.play;

import app.brasanex.SubmitBrasaNexInput;

/**
 * Storage contract for a feedback draft: save it, load it back, or clear it.
 */
public interface PlaybackStore {
    void clear();
    SubmitBrasaNexInput load();
    void save(SubmitBrasaNexInput input);
}
