package sidesheet;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * Geometry for a sheet anchored to the left edge. Its hidden position is negative, so it sits left
 * of the parent's origin.
 */
public final class LeftSheetStrategy extends SideSheetLayoutStrategy {

    public final SideSheetBehavior sheet;

    public LeftSheetStrategy(SideSheetBehavior sheet) {
        this.sheet = sheet;
    }

    @Override
    public boolean isPastHalfway(View child) {
        return child.getRight() < (getMaxPosition() - getMinPosition()) / 2;
    }

    @Override
    public boolean shouldSettle(View child, float velocity) {
        return Math.abs(child.getLeft() + velocity * sheet.I()) > sheet.J();
    }

    @Override
    public boolean isFlingDominant(float xVelocity, float yVelocity) {
        return VelocityUtils.isAbsGreater(xVelocity, yVelocity) && Math.abs(xVelocity) > sheet.O();
    }

    @Override
    public boolean isFlingTowardEnd(float velocity) {
        // For a left sheet, positive x velocity counts as moving toward the end.
        return velocity > 0.0F;
    }

    @Override
    public float computeSlideOffset(int left) {
        float minPosition = getMinPosition();
        float currentRange = left - minPosition;
        float possibleRange = getMaxPosition() - minPosition;
        // Example: min -300, max 0, left -150 gives 150 / 300 = 0.5. If max equals min, the float
        // division returns NaN or infinity instead of throwing.
        return currentRange / possibleRange;
    }

    @Override
    public int getSettledPosition() {
        return sheet.K();
    }

    @Override
    public int getHiddenPosition() {
        return -sheet.D();
    }

    @Override
    public int getMaxPosition() {
        // Clamped at 0, so the maximum is never negative.
        return Math.max(0, sheet.M() + sheet.K());
    }

    @Override
    public int getMinPosition() {
        return -sheet.D() - sheet.K();
    }

    @Override
    public int getViewEdgeOffset(View child) {
        return child.getRight() + sheet.K();
    }

    @Override
    public int getParentEdge(CoordinatorLayout parent) {
        return parent.getLeft();
    }

    @Override
    public int getDirection() {
        return 1;
    }

    @Override
    public int getStartMargin(ViewGroup.MarginLayoutParams marginLayoutParams) {
        return marginLayoutParams.leftMargin;
    }

    @Override
    public int getEndMargin(ViewGroup.MarginLayoutParams marginLayoutParams) {
        return marginLayoutParams.leftMargin;
    }

    @Override
    public void setStartMargin(ViewGroup.MarginLayoutParams marginLayoutParams, int margin) {
        marginLayoutParams.leftMargin = margin;
    }

    @Override
    public void setMarginWithinBounds(ViewGroup.MarginLayoutParams marginLayoutParams, int left, int child) {
        // The margin is written only when left is at or below N(). Otherwise it keeps its current
        // value.
        if (left <= sheet.N()) {
            marginLayoutParams.leftMargin = child;
        }
    }
}
