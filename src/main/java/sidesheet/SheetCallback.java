package sidesheet;

import android.view.View;

/**
 * Notified of state changes and of slide offset updates.
 */
public interface SheetCallback {
    void onStateChanged(View sheet, int newState);

    void onSlide(View sheet, float slideOffset);
}
