/*
 * Unchecked exception whose message is "favorites_failed:" followed by code.
 */
package com.obnetor.xfdm.data.supabase.profile

class ProfileFavoritesException(val code: String) : RuntimeException("favorites_failed:$code")
