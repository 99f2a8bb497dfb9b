/*
 * Abstract class with no members; behavior comes from f and subclasses.
 */
package com.obnetor.xfdm.data.supabase.user;

import kotlinx.coroutines.flow.f;

public abstract class UserProfileFlow implements f {
}
