/*
 * Suspend-style avatar operations: upload raw bytes, set the custom avatar to a path, delete a
 * list of paths, or delete the current avatar.
 */
package com.obnetor.xfdm.data.supabase.avatar;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface AvatarStorage {
    Object setCustomAvatar(String path, Continuation continuation);

    Object deleteAvatars(List paths, Continuation continuation);

    Object uploadAvatar(byte[] bytes, Continuation continuation);

    Object deleteCurrentAvatar(Continuation continuation);
}
