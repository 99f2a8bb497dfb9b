/*
 * Suspending upload that takes an image path and an AvatarCropRect.
 */
package com.obnetor.xfdm.domain.repository;

import kotlin.coroutines.Continuation;

public interface AvatarRepository {
  Object uploadAvatar(String imagePath, AvatarCropRect avatarCropRect, Continuation continuation);
}
