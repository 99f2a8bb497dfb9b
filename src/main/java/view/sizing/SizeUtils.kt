package view.sizing

import androidx.annotation.Px

/** Create a new [Size] from pixel dimensions. */
fun Size(@Px width: Int, @Px height: Int): Size {
    return Size(PixelSize(width), PixelSize(height))
}

/**
 * Data-class equality: true only when both sides equal Dimension.Original.
 */
fun Size.isOriginal() = this == Size.DEFAULT
