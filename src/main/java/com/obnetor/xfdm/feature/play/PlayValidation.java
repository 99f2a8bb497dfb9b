/*
 * isLoadable is true only when the item is not blocked and is ready, and the URL is non-null and
 * not whitespace-only.
 */
package com.obnetor.xfdm.feature.play;

import kotlin.text.StringsKt;

public abstract class PlayValidation {
    public static final boolean isLoadable(boolean blocked, boolean ready, String videoUrl) {
        return !blocked && ready && videoUrl != null && !StringsKt.isBlank(videoUrl);
    }
}
