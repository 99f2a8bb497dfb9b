// Stand-in for the compose-cupertino icon set (io.github.alexzhirkevich:cupertino-icons-extended), which no
// registry here serves: the icons the app draws are handed on to the Material icons of the same meaning
// (material-icons-extended, served).
package io.github.alexzhirkevich.cupertino.icons

object CupertinoIcons {
    object Outlined
}
