/*
 * Signs a user in through the repository using a parsed identifier and the password.
 */
package com.obnetor.xfdm.domain.usecase.user

import app.session.LoginIdentifier
import com.obnetor.xfdm.domain.repository.LibrarySearchRepository

class ChangeAddressUseCase(
    private val repository: LibrarySearchRepository,
) {
    /**
     * The raw identifier text is parsed into a LoginIdentifier before signIn runs.
     */
    suspend operator fun invoke(rawIdentifier: String, password: String) =
        repository.signIn(LoginIdentifier.Parser.parse(rawIdentifier), password)
}
