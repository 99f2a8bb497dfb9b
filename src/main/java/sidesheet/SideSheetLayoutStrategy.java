package sidesheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Side-specific geometry. Each subclass flips edges, signs and margins so shared sheet logic can
 * stay side-agnostic.
 */
public abstract class SideSheetLayoutStrategy {

    /**
     * Takes the anchored edge coordinate, which the right strategy treats as the right edge.
     */
    public abstract float computeSlideOffset(int left);

    public abstract int getSettledPosition();

    public abstract int getHiddenPosition();

    public abstract int getMaxPosition();

    public abstract int getMinPosition();

    public abstract int getViewEdgeOffset(View child);

    public abstract int getParentEdge(CoordinatorLayout parent);

    public abstract int getDirection();

    public abstract int getStartMargin(ViewGroup.MarginLayoutParams marginLayoutParams);

    public abstract int getEndMargin(ViewGroup.MarginLayoutParams marginLayoutParams);

    public abstract void setStartMargin(ViewGroup.MarginLayoutParams marginLayoutParams, int margin);

    public abstract void setMarginWithinBounds(
            ViewGroup.MarginLayoutParams marginLayoutParams, int left, int child);

    /**
     * Each side compares a different edge against the midpoint of its own min and max.
     */
    public abstract boolean isPastHalfway(View child);

    public abstract boolean shouldSettle(View child, float velocity);

    public abstract boolean isFlingDominant(float xVelocity, float yVelocity);

    /**
     * Only the sign is checked, and zero counts as toward the end on neither side.
     */
    public abstract boolean isFlingTowardEnd(float velocity);
}
