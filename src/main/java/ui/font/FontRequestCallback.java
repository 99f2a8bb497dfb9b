/*
 * Hands one FontApplyCallback either the loaded typeface or, on failure, the fallback given at
 * construction, unless cancel was called first.
 */
package ui.font;

import android.graphics.Typeface;

public final class FontRequestCallback extends TypefaceCallback {
    public final FontApplyCallback callback;
    public boolean cancelled;
    public final Typeface typeface;

    public interface FontApplyCallback {
        void apply(Typeface typeface);
    }

    public FontRequestCallback(FontApplyCallback callback, Typeface typeface) {
        this.typeface = typeface;
        this.callback = callback;
    }

    @Override
    public void onFailed(int reason) {
        // The failure reason is ignored; the fallback typeface is applied instead.
        applyFont(this.typeface);
    }

    @Override
    public void onSuccess(Typeface typeface, boolean fontWasFrozen) {
        applyFont(typeface);
    }

    public final void applyFont(Typeface resolvedTypeface) {
        // Any result arriving after cancel is dropped.
        if (this.cancelled) {
            return;
        }
        this.callback.apply(resolvedTypeface);
    }

    public void cancel() {
        this.cancelled = true;
    }
}
