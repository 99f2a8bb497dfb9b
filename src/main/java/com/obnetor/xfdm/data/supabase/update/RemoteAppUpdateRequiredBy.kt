/*
 * Names which condition made an update required: deployment, capability, both, or integrity.
 */
package com.obnetor.xfdm.data.supabase.update

enum class RemoteAppUpdateRequiredBy {
    Deployment,
    Capability,
    DeploymentAndCapability,
    Integrity,
}
