/*
 * Bundles a registry with one GeneratedMessageLite.e value each for the package name, compile-time
 * values and annotations on every kind of declaration, parameter and type; subclasses supply them.
 */
package pelnemex

import kotlin.reflect.jvm.internal.impl.protobuf.GeneratedMessageLite
import kotlin.reflect.jvm.internal.impl.protobuf.f

/**
 * Field, type alias, local variable and value parameter slots are nullable, and every other slot
 * must be given.
 */
abstract class PelneMex(
  val extensionRegistry: f,
  val packageFqName: GeneratedMessageLite.e,
  val constructorAnnotation: GeneratedMessageLite.e,
  val classAnnotation: GeneratedMessageLite.e,
  val functionAnnotation: GeneratedMessageLite.e,
  val fieldAnnotation: GeneratedMessageLite.e?,
  val propertyAnnotation: GeneratedMessageLite.e,
  val propertyGetterAnnotation: GeneratedMessageLite.e,
  val propertySetterAnnotation: GeneratedMessageLite.e,
  val typeAliasAnnotation: GeneratedMessageLite.e?,
  val localVariableAnnotation: GeneratedMessageLite.e?,
  val valueParameterAnnotation: GeneratedMessageLite.e?,
  val enumEntryAnnotation: GeneratedMessageLite.e,
  val compileTimeValue: GeneratedMessageLite.e,
  val parameterAnnotation: GeneratedMessageLite.e,
  val typeAnnotation: GeneratedMessageLite.e,
  val typeParameterAnnotation: GeneratedMessageLite.e,
)
