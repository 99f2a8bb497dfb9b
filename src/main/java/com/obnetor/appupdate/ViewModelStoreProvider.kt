/*
 * Returns the activity's ViewModelStore, read on each invocation rather than captured.
 */
package com.obnetor.appupdate

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
