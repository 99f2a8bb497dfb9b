package com.obnetor.xfdm.data.supabase.home;

import kotlin.coroutines.Continuation;

/**
 * fetchSection is suspend-style and selects a section by an int index.
 */
public interface HomeRepository {
    Object fetchSection(int index, Continuation continuation);

}
