/*
 * Abstract Flow with no members of its own; subclasses supply collection.
 */
package com.obnetor.xfdm.data.supabase.user;

import kotlinx.coroutines.flow.Flow;

public abstract class UserTokenFlow implements Flow {
}
