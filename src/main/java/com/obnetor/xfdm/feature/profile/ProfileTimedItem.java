package com.obnetor.xfdm.feature.profile;

import java.time.Instant;

/**
 * An entry exposing a text label and an Instant timestamp.
 */
public interface ProfileTimedItem {
    String getLabel();
    Instant getTimestamp();
}
