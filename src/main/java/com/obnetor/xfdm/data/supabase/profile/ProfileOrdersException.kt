/*
 * Unchecked exception whose message is "orders_failed:" followed by code.
 */
package com.obnetor.xfdm.data.supabase.profile

class ProfileOrdersException(val code: String) : RuntimeException("orders_failed:$code")
