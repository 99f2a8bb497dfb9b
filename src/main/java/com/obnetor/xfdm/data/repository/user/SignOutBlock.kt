/*
 * Returns null when no user id is given; otherwise returns profileDao's getRecentHistory result
 * for that id.
 */
package com.obnetor.xfdm.data.repository.user

private class SignOutBlock(
    private val userId: String?,
    private val impl: UserRepositoryImpl,
) {
    suspend operator fun invoke(): Unit? {
        val id = userId ?: return null
        return impl.profileDao()?.getRecentHistory(id)
    }
}
