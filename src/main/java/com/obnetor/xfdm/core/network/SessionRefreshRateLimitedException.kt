/*
 * IOException subtype signalling that a session refresh was rate limited.
 */
package com.obnetor.xfdm.core.network

import java.io.IOException

class SessionRefreshRateLimitedException : IOException("Session refresh rate limited")
