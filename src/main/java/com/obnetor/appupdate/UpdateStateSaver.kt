/*
 * Defines a Compose Saver that flattens a nullable HomeAnnouncement into a positional list of
 * eleven values and rebuilds it from that list. Save and restore rely on the same index order, so
 * both lambdas must change together.
 */
package com.obnetor.appupdate

import androidx.compose.runtime.saveable.Saver
import app.home.HomeAnnouncement

// Stores the announcement as a flat list; restore reads it back in constructor order.
val SAVER: Saver<HomeAnnouncement?, Any> = Saver(
    save = { announcement ->
        if (announcement != null) {
            // Indexes 0, 1 and 8 are cast back as non-null String, String and Boolean. Reordering
            // this list breaks restore with a ClassCastException.
            listOf(
                announcement.id,
                announcement.title,
                announcement.body,
                announcement.actionUrl,
                announcement.publishedAt,
                announcement.actionText,
                announcement.severity,
                announcement.displayMode,
                announcement.pinned,
                announcement.startsAt,
                announcement.endsAt,
            )
        } else {
            // A null announcement stores no entry. In restore, a saved value that is not a List
            // yields null through the safe cast.
            null
        }
    },
    restore = { saved ->
        (saved as? List<*>)?.let { list ->
            HomeAnnouncement(
                list[0] as String,
                list[1] as String,
                list[2] as String?,
                list[3] as String?,
                list[4] as String?,
                list[5] as String?,
                list[6] as String?,
                list[7] as String?,
                list[8] as Boolean,
                list[9] as String?,
                list[10] as String?,
            )
        }
    },
)
