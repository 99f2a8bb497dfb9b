package app.permit

import android.content.Context
import java.io.File

/** Creates the permit store in the app's no-backup files directory. */
internal object PermitStoreFactory {
    /**
     * The no-backup directory keeps permit files out of Android auto backup and restore.
     */
    fun createStore(context: Context): AdFreeLocalStore =
        FilePermitStore(File(context.noBackupFilesDir, "adfree_permits"))
}
