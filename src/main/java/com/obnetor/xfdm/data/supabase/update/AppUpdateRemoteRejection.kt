package com.obnetor.xfdm.data.supabase.update

/** Why the server refused the check request (`{ok:false, error}`). */
enum class AppUpdateRemoteRejection { InvalidInstallationId, InvalidClientRequest }

class AppUpdateRemoteRejectedException(val rejection: AppUpdateRemoteRejection) :
    IllegalStateException("App update check rejected: ${rejection.name}")
