/*
 * Owns one visibility transition state for each playback panel, ten in all, and each starts
 * hidden. setPanelVisibility rewrites the target of every state in one call, so at most one panel
 * targets visible and switching panels hides the old one while showing the new. isAnyPanelVisible
 * reads all ten states and stays true until every animation has settled hidden. Nine states have
 * getters; the report state is reached only through its public field.
 */
package com.obnetor.xfdm.feature.play;

import androidx.compose.animation.core.MutableTransitionState;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

public final class PlayPanelTransitions {

    public final MutableTransitionState<Boolean> danmakuComposerPanelState;
    public final MutableTransitionState<Boolean> episodesPanelState;
    public final MutableTransitionState<Boolean> qualityPanelState;
    public final MutableTransitionState<Boolean> reportPanelState;
    public final MutableTransitionState<Boolean> videoAspectPanelState;
    public final MutableTransitionState<Boolean> videoEnhancementPanelState;
    public final MutableTransitionState<Boolean> settingsPanelState;
    public final MutableTransitionState<Boolean> skipForwardPanelState;
    public final MutableTransitionState<Boolean> sourcePanelState;
    public final MutableTransitionState<Boolean> speedPanelState;

    /**
     * Each state starts with false as both its current and its target value, so isAnyPanelVisible
     * returns false until some target changes.
     */
    public PlayPanelTransitions() {
        this.settingsPanelState = new MutableTransitionState<>(false);
        this.episodesPanelState = new MutableTransitionState<>(false);
        this.sourcePanelState = new MutableTransitionState<>(false);
        this.speedPanelState = new MutableTransitionState<>(false);
        this.qualityPanelState = new MutableTransitionState<>(false);
        this.reportPanelState = new MutableTransitionState<>(false);
        this.videoAspectPanelState = new MutableTransitionState<>(false);
        this.videoEnhancementPanelState = new MutableTransitionState<>(false);
        this.danmakuComposerPanelState = new MutableTransitionState<>(false);
        this.skipForwardPanelState = new MutableTransitionState<>(false);
    }

    public final MutableTransitionState<Boolean> getDanmakuComposerPanelState() {
        return this.danmakuComposerPanelState;
    }

    public final MutableTransitionState<Boolean> getEpisodesPanelState() {
        return this.episodesPanelState;
    }

    public final MutableTransitionState<Boolean> getQualityPanelState() {
        return this.qualityPanelState;
    }

    public final MutableTransitionState<Boolean> getSkipForwardPanelState() {
        return this.skipForwardPanelState;
    }

    public final MutableTransitionState<Boolean> getSourcePanelState() {
        return this.sourcePanelState;
    }

    public final MutableTransitionState<Boolean> getSpeedPanelState() {
        return this.speedPanelState;
    }

    public final MutableTransitionState<Boolean> getVideoAspectPanelState() {
        return this.videoAspectPanelState;
    }

    public final MutableTransitionState<Boolean> getSettingsPanelState() {
        return this.settingsPanelState;
    }

    public final MutableTransitionState<Boolean> getVideoEnhancementPanelState() {
        return this.videoEnhancementPanelState;
    }

    // True while any panel is shown or still animating in or out.
    public final boolean isAnyPanelVisible() {
        // The sequence lists all ten states. A new panel has to be added here as well as in
        // setPanelVisibility, or this check will never count it.
        Sequence<MutableTransitionState> states = SequencesKt.sequenceOf(new MutableTransitionState[]{this.settingsPanelState, this.episodesPanelState, this.sourcePanelState, this.speedPanelState, this.qualityPanelState, this.videoAspectPanelState, this.videoEnhancementPanelState, this.danmakuComposerPanelState, this.reportPanelState, this.skipForwardPanelState});
        Iterator it = states.iterator();
        while (it.hasNext()) {
            MutableTransitionState panelState = (MutableTransitionState) it.next();
            // Checking both values keeps the result true during a hide (current true, target
            // false) and right after a show request (current false, target true).
            if (((Boolean) panelState.getCurrentState()).booleanValue() || ((Boolean) panelState.getTargetState()).booleanValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * For visible = true and panel = Speed, only speedPanelState targets true and the other nine
     * target false. With visible = false, or with a null panel, all ten target false.
     */
    public final void setPanelVisibility(boolean visible, PlayPanel panel) {
        this.settingsPanelState.setTargetState(Boolean.valueOf(visible && panel == PlayPanel.Settings));
        this.episodesPanelState.setTargetState(Boolean.valueOf(visible && panel == PlayPanel.Episodes));
        this.sourcePanelState.setTargetState(Boolean.valueOf(visible && panel == PlayPanel.Source));
        this.speedPanelState.setTargetState(Boolean.valueOf(visible && panel == PlayPanel.Speed));
        this.qualityPanelState.setTargetState(Boolean.valueOf(visible && panel == PlayPanel.Quality));
        this.videoAspectPanelState.setTargetState(Boolean.valueOf(visible && panel == PlayPanel.VideoAspect));
        this.videoEnhancementPanelState.setTargetState(Boolean.valueOf(visible && panel == PlayPanel.VideoEnhancement));
        this.danmakuComposerPanelState.setTargetState(Boolean.valueOf(visible && panel == PlayPanel.DanmakuComposer));
        this.reportPanelState.setTargetState(Boolean.valueOf(visible && panel == PlayPanel.Report));
        this.skipForwardPanelState.setTargetState(Boolean.valueOf(visible && panel == PlayPanel.SkipForward));
    }
}
