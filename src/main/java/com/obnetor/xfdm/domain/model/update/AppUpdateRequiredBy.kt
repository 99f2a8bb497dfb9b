/*
 * Which condition made an update required, with a combined entry for deployment and capability
 * together.
 */
package com.obnetor.xfdm.domain.model.update

enum class AppUpdateRequiredBy { Deployment, Capability, DeploymentAndCapability, Integrity }
