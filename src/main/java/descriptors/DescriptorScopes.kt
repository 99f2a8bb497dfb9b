package descriptors

import kotlin.reflect.jvm.internal.impl.descriptors.d
import kotlin.reflect.jvm.internal.impl.types.TypeSubstitution
import kotlin.reflect.jvm.internal.impl.types.checker.KotlinTypeRefiner
import scopes.MemberScope

/** Member scope of this descriptor with [typeSubstitution] applied. */
fun d.createSubstitutedScope(
    typeSubstitution: TypeSubstitution,
    kotlinTypeRefiner: KotlinTypeRefiner
): MemberScope =
    MemberScopeProvider.getMemberScope(this, typeSubstitution, kotlinTypeRefiner)

/** Member scope of this descriptor without a substitution. */
fun d.createScope(
    kotlinTypeRefiner: KotlinTypeRefiner
): MemberScope =
    MemberScopeProvider.getUnsubstitutedMemberScope(this, kotlinTypeRefiner)
