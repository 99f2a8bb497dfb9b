/*
 * Finds kotlinx.serialization serializers for a KClass or KType. serializerForTypeImpl is the main
 * path: it splits a type into its class, its nullability and its argument types, tries a quick
 * lookup, then falls back through class lookups, the module's contextual serializers and a last
 * class-based step. createBuiltinSerializer builds serializers for standard collections, maps,
 * Pair, Triple and arrays from argument serializers resolved beforehand. The other functions
 * choose the module and the failOnMissing flag.
 */
package app.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import app.serialization.v_2
import app.serialization.w_2
import pa.a_2
import sa.a1_2
import sa.a2_2
import sa.b2_2
import sa.c1_2
import sa.o0_2
import sa.o2_2
import sa.q0_2
import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType

/**
 * Returns null for any class not matched below, so serializerForClass falls back to
 * createFromArguments. list holds one serializer per type argument, in declaration order: one for
 * lists and sets, two for maps, entries and Pair, three for Triple.
 */
fun createBuiltinSerializer(
    kc: KClass<*>,
    list: List<KSerializer<*>>,
    elementClassifierIfArray: () -> KClassifier?
): KSerializer<*>? {
    if (kc == Collection::class || kc == List::class || kc == List::class || kc == ArrayList::class) {
        return sa.f(list[0])
    }
    if (kc == HashSet::class) {
        return q0_2(list[0])
    }
    if (kc == Set::class || kc == Set::class || kc == LinkedHashSet::class) {
        return c1_2(list[0])
    }
    if (kc == HashMap::class) {
        return o0_2(list[0], list[1])
    }
    if (kc == Map::class || kc == Map::class || kc == LinkedHashMap::class) {
        return a1_2(list[0], list[1])
    }
    if (kc == Map.Entry::class) {
        return a_2.j(list[0], list[1])
    }
    if (kc == Pair::class) {
        return a_2.m(list[0], list[1])
    }
    if (kc == Triple::class) {
        return a_2.p(list[0], list[1], list[2])
    }
    // elementClassifierIfArray runs only when this check passes, so callers can put off computing
    // the element classifier. The cast assumes it yields a KClass.
    if (a2_2.o(kc)) {
        val elementClass = elementClassifierIfArray() as KClass<Any>
        return a_2.a(elementClass, list[0])
    }
    return null
}

fun createFromArguments(kc: KClass<*>, list: List<KSerializer<*>>): KSerializer<*>? {
    val serializers = list.toTypedArray()
    return a2_2.d(kc, *serializers)
}

fun makeNullableIf(serializer: KSerializer<*>, isNullable: Boolean): KSerializer<*> {
    if (isNullable) {
        return a_2.u(serializer)
    }
    return serializer
}

fun serializerForClass(
    kc: KClass<*>,
    serializers: List<KSerializer<*>>,
    elementClassifierIfArray: () -> KClassifier?
): KSerializer<*>? {
    val serializer = createBuiltinSerializer(kc, serializers, elementClassifierIfArray)
    if (serializer == null) {
        return createFromArguments(kc, serializers)
    }
    return serializer
}

fun serializerOrThrow(kc: KClass<*>): KSerializer<*> {
    return w_2.e(kc) ?: b2_2.f(kc)
}

/**
 * An empty module means no contextual serializers are consulted. serializerForTypeDefault works
 * the same way.
 */
fun serializerForType(type: KType): KSerializer<*> {
    return w_2.d(EmptySerializersModule(), type)
}

/**
 * Resolves with failOnMissing true. When that gives null, the result of a2_2.p on the type's class
 * is returned instead.
 */
fun serializerOrFail(module: SerializersModule, type: KType): KSerializer<*> {
    return serializerForTypeImpl(module, type, true)
        ?: a2_2.p(b2_2.c(type))
}

/**
 * Example: for Map<String, Int>?, isNullable is true and list holds two types. The generic branch
 * runs, and any fallback result is made nullable at the end.
 */
fun serializerForTypeImpl(
    module: SerializersModule,
    type: KType,
    failOnMissing: Boolean
): KSerializer<*>? {
    var serializerOrNull: KSerializer<*>?
    val kc = b2_2.c(type)
    val isNullable = type.isMarkedNullable
    val arguments = type.arguments
    val list = ArrayList<KType>(arguments.size)
    for (projection in arguments) {
        list.add(b2_2.g(projection))
    }
    // Cached lookup first; skipped when a contextual serializer may override the class
    val serializer =
        if (list.isEmpty()) ({
            var result: KSerializer<*>?
            if (!a2_2.l(kc) || module.getContextual(kc) == null) {
                result = v_2.m(kc, isNullable)
            } else {
                result = null
            }
            result
        }).invoke()
        else {
            // For generic types, the quick lookup is skipped whenever module.d() is true, whatever
            // the class. A failed Result reads as null and falls through to full resolution.
            if (module.d()) {
                null
            } else {
                val cachedResult: Result<KSerializer<*>?> = v_2.n(kc, list, isNullable)
                serializerOrNull = cachedResult.getOrNull()
                serializerOrNull
            }
        }
    if (serializer != null) {
        return serializer
    }
    var resolved: KSerializer<*>?
    if (list.isEmpty()) {
        resolved = w_2.e(kc)
        if (resolved == null) {
            resolved = module.getContextual(kc)
            if (resolved == null) {
                resolved = if (a2_2.l(kc)) {
                    oa.f(kc)
                } else {
                    null
                }
            }
        }
    } else {
        // A null from the argument step ends the lookup with null, skipping the contextual and
        // oa.f fallbacks.
        val argumentSerializers = w_2.h(module, list, failOnMissing)
            ?: return null
        resolved =
            w_2.a(kc, argumentSerializers) { firstArgumentClassifier(list) }
        if (resolved == null) {
            resolved = module.getContextual(kc, argumentSerializers)
            if (resolved == null) {
                resolved = if (a2_2.l(kc)) {
                    oa.f(kc)
                } else {
                    null
                }
            }
        }
    }
    // Only fallback results are wrapped here. The quick lookups already took isNullable and are
    // returned as they are.
    if (resolved != null) {
        return makeNullableIf(resolved, isNullable)
    }
    return null
}

fun firstArgumentClassifier(list: List<KType>): KClassifier? {
    return list[0].classifier
}

fun serializerForClassOrDefault(kc: KClass<*>): KSerializer<*>? {
    return a2_2.b(kc) ?: o2_2.b(kc)
}

fun serializerForTypeDefault(type: KType): KSerializer<*>? {
    return w_2.g(EmptySerializersModule(), type)
}

fun serializerForTypeNonNullable(module: SerializersModule, type: KType): KSerializer<*>? {
    return serializerForTypeImpl(module, type, false)
}

/**
 * With failOnMissing, every argument is resolved through w_2.d and the list is always full.
 * Otherwise, the first argument for which w_2.g gives null makes the call return null, so callers
 * get either all serializers or none.
 */
fun typeArgumentSerializers(
    module: SerializersModule,
    typeArguments: List<KType>,
    failOnMissing: Boolean
): List<KSerializer<*>>? {
    if (failOnMissing) {
        val list = ArrayList<KSerializer<*>>(typeArguments.size)
        for (typeArgument in typeArguments) {
            list.add(w_2.d(module, typeArgument))
        }
        return list
    }
    val list = ArrayList<KSerializer<*>>(typeArguments.size)
    for (typeArgument in typeArguments) {
        val serializer = w_2.g(module, typeArgument)
        if (serializer == null) {
            return null
        }
        list.add(serializer)
    }
    return list
}
