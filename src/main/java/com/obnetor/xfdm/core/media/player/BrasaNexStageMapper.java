/*
 * Maps a BrasaNexPlaybackMode to a BrasaNexStage; toStage only delegates to mapModeToStage.
 */
package com.obnetor.xfdm.core.media.player;

import com.obnetor.xfdm.domain.model.play.BrasaNexPlaybackMode;
import com.obnetor.xfdm.domain.model.play.BrasaNexStage;

public abstract class BrasaNexStageMapper {
    public static final BrasaNexStage toStage(BrasaNexPlaybackMode mode) {
        return mapModeToStage(mode);
    }

    public static final BrasaNexStage mapModeToStage(BrasaNexPlaybackMode mode) {
        BrasaNexStage stage;
        // Only Unknown yields a stage and every other mode returns null; a null mode makes the
        // enum switch throw NullPointerException.
        switch (mode) {
            case Unknown:
                stage = BrasaNexStage.Unknown;
                break;
            default:
                stage = null;
        }

        return stage;
    }
}
