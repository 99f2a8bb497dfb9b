/*
 * An empty abstract base class with no members or behavior of its own.
 */
package com.obnetor.xfdm.data.local.profile;

public abstract class ProfileCacheBase {
}
