/*
 * Recovery actions that an update outcome can direct the user toward.
 */
package com.obnetor.xfdm.domain.model.update

enum class AppUpdateRecoveryAction { Update, ReinstallOfficial, ContactSupport }
