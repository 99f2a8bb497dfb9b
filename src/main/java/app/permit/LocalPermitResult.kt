package app.permit

/** A stored permit record, none stored, or storage that cannot be read. */
sealed interface LocalPermitResult {
    data class Found(val record: StoredAdFreePermitRecord) : LocalPermitResult
    data object Missing : LocalPermitResult
    data object ReadFailed : LocalPermitResult
}
