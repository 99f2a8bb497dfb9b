/*
 * Holds a member identifier together with a single canControl permission flag.
 */
package app.valralia

data class ValraLiaSelf(
    val memberId: String,
    val canControl: Boolean,
)
