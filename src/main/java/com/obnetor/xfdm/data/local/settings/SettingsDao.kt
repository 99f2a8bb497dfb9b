package com.obnetor.xfdm.data.local.settings

/** The cached android app settings payload (raw JSON). */
interface SettingsDao {
    suspend fun read(): String?

    suspend fun write(rawJson: String)

    suspend fun clear()
}
