/*
 * Tracks whether playback that was paused for picture-in-picture should resume, and tells the
 * caller which PictureInPicturePlaybackAction to take as events arrive.
 */
package com.obnetor.appupdate;

public final class PictureInPictureController {
    // Set when playback was paused on entering picture-in-picture and should resume afterwards.
    public boolean pendingResume;

    /**
     * Always clears pendingResume. It returns None when background playback is enabled and Pause
     * otherwise, so with false the result is Pause and no later resume follows.
     */
    public final PictureInPicturePlaybackAction onBackgroundPlayback(boolean backgroundPlaybackEnabled) {
        this.pendingResume = false;
        return backgroundPlaybackEnabled ? PictureInPicturePlaybackAction.None : PictureInPicturePlaybackAction.Pause;
    }

    /**
     * Entering PiP pauses playback and remembers to resume; leaving PiP clears the flag and
     * returns None.
     */
    public final PictureInPicturePlaybackAction onPipModeChanged(boolean inPictureInPicture) {
        if (inPictureInPicture) {
            this.pendingResume = true;
            return PictureInPicturePlaybackAction.Pause;
        }
        this.pendingResume = false;
        return PictureInPicturePlaybackAction.None;
    }

    /**
     * Returns Resume at most once for each pause. For example, entering PiP and then calling this
     * twice gives Resume and then None.
     */
    public final PictureInPicturePlaybackAction onResumeFromPip() {
        if (!this.pendingResume) {
            return PictureInPicturePlaybackAction.None;
        }
        this.pendingResume = false;
        return PictureInPicturePlaybackAction.Resume;
    }

    public final void clearPendingPip() {
        this.pendingResume = false;
    }

    /**
     * Has the same effect as clearPendingPip.
     */
    public final void resetPip() {
        this.pendingResume = false;
    }
}
