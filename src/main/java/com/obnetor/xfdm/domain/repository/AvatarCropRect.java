/*
 * Immutable value holding four float crop edges, passed with an image path to
 * AvatarRepository.uploadAvatar; equality, hashing and toString all use the four edges.
 */
package com.obnetor.xfdm.domain.repository;

public final class AvatarCropRect {
    public final float bottom;
    public final float top;
    public final float right;
    public final float left;

    /**
     * The parameter order is left, top, right, bottom, which differs from the field declaration
     * order, and the edges are stored exactly as given.
     */
    public AvatarCropRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final float getBottom() {
        return this.bottom;
    }

    public final float getLeft() {
        return this.left;
    }

    public final float getRight() {
        return this.right;
    }

    public final float getTop() {
        return this.top;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AvatarCropRect)) {
            return false;
        }
        AvatarCropRect avatarCropRect = (AvatarCropRect) obj;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==, so
        // equality stays consistent with Float.hashCode.
        return Float.compare(this.left, avatarCropRect.left) == 0 && Float.compare(this.top, avatarCropRect.top) == 0 && Float.compare(this.right, avatarCropRect.right) == 0 && Float.compare(this.bottom, avatarCropRect.bottom) == 0;
    }

    public int hashCode() {
        // Folds the edges in left, top, right, bottom order with a multiplier of 31; for example,
        // all four edges at 0f give 0.
        return (((((Float.hashCode(this.left) * 31) + Float.hashCode(this.top)) * 31) + Float.hashCode(this.right)) * 31) + Float.hashCode(this.bottom);
    }

    public String toString() {
        return "AvatarCropRect(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
    }
}
