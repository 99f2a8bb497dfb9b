/*
 * Describes a function signature and, when it is named, derives an unnamed one from each
 * parameter's owner.
 */
package app.metadata

import kotlin.reflect.jvm.internal.impl.resolve.ReturnValueStatus

internal class FunctionSignature(
    val owner: SignatureParameter? = null,
    val parametersInfo: List<SignatureParameter?> = emptyList(),
    val name: String? = null,
    val returnStatus: ReturnValueStatus? = null
) {
    /**
     * The derived signature has a null name, so its own ownerSignature is null and derivation
     * stops after one level.
     */
    val ownerSignature = name?.let {
        FunctionSignature(owner?.owner, parametersInfo.map { it?.owner }, null)
    }
}
