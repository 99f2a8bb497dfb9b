/*
 * Categories of failure that an app update check can end in.
 */
package com.obnetor.xfdm.domain.model.update

enum class AppUpdateCheckFailure { InvalidInstallationId, InvalidClientRequest, Temporary }
