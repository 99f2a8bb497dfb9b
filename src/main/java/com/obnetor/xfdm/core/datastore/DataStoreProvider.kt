package com.obnetor.xfdm.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

/**
 * 通过上下文访问共享的 Preferences DataStore 实例。
 */
object DataStoreProvider {
    /**
     * 获取用户偏好设置使用的共享 DataStore。
     */
    fun getDataStore(context: Context): DataStore<Preferences> =
        context.userPreferencesDataStore
}
