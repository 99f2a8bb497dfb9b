package view.sizing

/** An immutable width and height. */
data class Size(
    val width: Dimension,

    val height: Dimension,
) {

    /**
     * DEFAULT is the value isOriginal compares against by equality.
     */
    companion object {

        /** A [Size] that has original dimensions. */
        val DEFAULT = Size(Dimension.Original, Dimension.Original)
    }
}
