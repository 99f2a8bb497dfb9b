package com.obnetor.xfdm.data.supabase.home;

import kotlin.coroutines.Continuation;

/**
 * fetchHomeFeed is suspend-style and asks for at most sectionLimit items per section.
 */
public interface HomeRepository {
    Object fetchHomeFeed(int sectionLimit, Continuation<? super RemoteHomeFeed> continuation);

}
