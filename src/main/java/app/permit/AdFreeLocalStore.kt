package app.permit

/** Stores one ad-free permit record per account. */
interface AdFreeLocalStore {
    suspend fun readPermit(accountId: String): LocalPermitResult

    suspend fun writePermit(accountId: String, record: StoredAdFreePermitRecord)

    suspend fun deletePermit(accountId: String)
}
