/*
 * Describes an element that exposes a source, a type, a fully qualified name and a map of values,
 * with a static helper that derives a class id from such a descriptor.
 */
package app.reflect.descriptors;

import java.util.Map;

import kotlin.reflect.jvm.internal.impl.descriptors.b1_2;
import kotlin.reflect.jvm.internal.impl.resolve.descriptorUtil.DescriptorUtilsKt;
import kotlin.reflect.jvm.internal.impl.types.r0_2;
import app.reflect.predicates.DescriptorPredicates;

public interface DescriptorWithType {
   b1_2 getSource();

   r0_2 getType();

   kotlin.reflect.jvm.internal.impl.name.c getFqName();

   Map getValues();

   public static abstract class DescriptorClassIds {
      public static kotlin.reflect.jvm.internal.impl.name.c getClassId(DescriptorWithType descriptor) {
         kotlin.reflect.jvm.internal.impl.descriptors.d classDescriptor = DescriptorUtilsKt.k(descriptor);
         // Null comes back when DescriptorUtilsKt.k yields null or DescriptorPredicates.isExcluded
         // rejects its result; otherwise the id is DescriptorUtilsKt.j of that result.
         if (classDescriptor != null) {
            if (DescriptorPredicates.isExcluded(classDescriptor)) {
               classDescriptor = null;
            }

            if (classDescriptor != null) {
               return DescriptorUtilsKt.j(classDescriptor);
            }
         }

         return null;
      }
   }
}
