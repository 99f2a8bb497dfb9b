/*
 * Interface extending i0_2 that declares no members of its own.
 */
package kotlinreflect.support;

import kotlin.reflect.jvm.internal.impl.descriptors.i0_2;

public interface ExtendedDescriptor extends i0_2 {
}
