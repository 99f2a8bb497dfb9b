// Stand-in for the compose-cupertino icon set (see ../CupertinoIcons.kt): the outlined icons the app uses,
// as the Material icons of the same meaning.
package io.github.alexzhirkevich.cupertino.icons.outlined

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.Search
import androidx.compose.ui.graphics.vector.ImageVector
import io.github.alexzhirkevich.cupertino.icons.CupertinoIcons

val CupertinoIcons.Outlined.ChevronLeft: ImageVector get() = Icons.AutoMirrored.Outlined.ArrowBackIos
val CupertinoIcons.Outlined.MagnifyingGlass: ImageVector get() = Icons.Outlined.Search
val CupertinoIcons.Outlined.XmarkCircleFill: ImageVector get() = Icons.Filled.Cancel
