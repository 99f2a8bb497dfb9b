/*
 * Wraps a list of version requirements for lookup by index, and shares one empty instance when the
 * source table holds none.
 */
package versioning

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.VersionRequirement
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.VersionRequirementTable

class RequirementTable(private val requirements: List<VersionRequirement>) {
    /**
     * Negative or out-of-range ids give null instead of throwing.
     */
    fun getRequirement(id: Int): VersionRequirement? = requirements.getOrNull(id)

    companion object {
        private val EMPTY = RequirementTable(emptyList())

        fun create(table: VersionRequirementTable): RequirementTable =
            if (table.requirementCount == 0) empty() else RequirementTable(table.requirementList)

        fun empty(): RequirementTable = EMPTY
    }
}
