/*
 * Outcome of an update check, ranging from no update to blocked.
 */
package com.obnetor.xfdm.domain.model.update

enum class AppUpdateDecision { None, Optional, Required, Blocked }
