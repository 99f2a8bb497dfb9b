package sidesheet;

import android.view.View;

/**
 * Adds an optional attach hook that does nothing by default. Subclasses still implement both
 * callbacks.
 */
public abstract class SheetCallbackAdapter implements SheetCallback {

    public void onViewAttached(View sheet) {
    }
}
