package sidesheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * Geometry for a sheet anchored to the right edge. Positions fall as the sheet moves inward, so
 * both ranges are measured down from the minimum.
 */
public final class RightSheetStrategy extends SideSheetLayoutStrategy {

    public final SideSheetBehavior sheet;

    public RightSheetStrategy(SideSheetBehavior sheet) {
        this.sheet = sheet;
    }

    @Override
    public boolean isPastHalfway(View child) {
        return child.getLeft() > (getMinPosition() + getMaxPosition()) / 2;
    }

    @Override
    public boolean shouldSettle(View child, float velocity) {
        return Math.abs(child.getRight() + velocity * sheet.I()) > sheet.J();
    }

    @Override
    public boolean isFlingDominant(float xVelocity, float yVelocity) {
        return VelocityUtils.isAbsGreater(xVelocity, yVelocity) && Math.abs(xVelocity) > sheet.O();
    }

    @Override
    public boolean isFlingTowardEnd(float velocity) {
        // Negative velocity, moving leftward, counts as toward the end for a right sheet.
        return velocity < 0.0F;
    }

    @Override
    public float computeSlideOffset(int right) {
        float minPosition = getMinPosition();
        float currentRange = minPosition - right;
        float possibleRange = minPosition - getMaxPosition();
        // Example: N()=1000, D()=300, K()=0 gives min 1000 and max 700. Right 850 then gives 150 /
        // 300 = 0.5.
        return currentRange / possibleRange;
    }

    @Override
    public int getSettledPosition() {
        return sheet.N();
    }

    @Override
    public int getHiddenPosition() {
        return getMaxPosition();
    }

    @Override
    public int getMaxPosition() {
        // Clamped at 0, so the maximum is never negative.
        return Math.max(0, getMinPosition() - sheet.D() - sheet.K());
    }

    @Override
    public int getMinPosition() {
        return sheet.N();
    }

    @Override
    public int getViewEdgeOffset(View child) {
        return child.getLeft() - sheet.K();
    }

    @Override
    public int getParentEdge(CoordinatorLayout parent) {
        return parent.getRight();
    }

    @Override
    public int getDirection() {
        // This returns 0, where the left strategy returns 1.
        return 0;
    }

    @Override
    public int getStartMargin(ViewGroup.MarginLayoutParams marginLayoutParams) {
        return marginLayoutParams.rightMargin;
    }

    @Override
    public int getEndMargin(ViewGroup.MarginLayoutParams marginLayoutParams) {
        return marginLayoutParams.rightMargin;
    }

    @Override
    public void setStartMargin(ViewGroup.MarginLayoutParams marginLayoutParams, int margin) {
        marginLayoutParams.rightMargin = margin;
    }

    @Override
    public void setMarginWithinBounds(ViewGroup.MarginLayoutParams marginLayoutParams, int right, int child) {
        int backFeed = sheet.N();
        if (right <= backFeed) {
            // The margin is the distance from right to N(). The guard keeps it from going
            // negative.
            marginLayoutParams.rightMargin = backFeed - right;
        }
    }
}
