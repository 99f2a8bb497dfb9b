/*
 * Exposes KSerializer values as top-level and extension functions, each returning a value read
 * from sa or built by an sa call from the serializers passed in. The receivers of the extension
 * functions select which sa value is returned, and none of them is read. The JvmName annotation
 * fixes the class name that Java callers use to reach these functions.
 */
@file:JvmName("a_2")

package pa

import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

fun kotlin.jvm.internal.h.A(): KSerializer<*> = sa.i

fun kotlin.jvm.internal.i.B(): KSerializer<*> = sa.l_2

fun kotlin.jvm.internal.j.C(): KSerializer<*> = sa.r_2

fun kotlin.jvm.internal.n.D(): KSerializer<*> = sa.c0_2

fun kotlin.jvm.internal.o.E(): KSerializer<*> = sa.l0_2

fun kotlin.jvm.internal.s_2.F(): KSerializer<*> = sa.v0_2

fun kotlin.jvm.internal.z_2.G(): KSerializer<*> = sa.g1_2

fun kotlin.jvm.internal.e0_2.H(): KSerializer<*> = sa.v2_2

fun kotlin.jvm.internal.g0_2.I(): KSerializer<*> = sa.w2_2

fun kotlin.time.e.a_2.J(): KSerializer<*> = sa.d0_2

/**
 * Referencing Uuid requires opting in to ExperimentalUuidApi.
 */
@OptIn(ExperimentalUuidApi::class)
fun Uuid.a_2.K(): KSerializer<*> = sa.r3_2

/**
 * The bound E : T? lets elementSerializer handle nullable elements, and both arguments go
 * unchanged to sa.p2_2.
 */
fun <T : Any, E : T?> a(kClass: KClass<T>, elementSerializer: KSerializer<E>): KSerializer<*> =
    sa.p2_2(kClass, elementSerializer)

fun b(): KSerializer<*> = sa.h

fun c(): KSerializer<*> = sa.k

fun d(): KSerializer<*> = sa.q

fun e(): KSerializer<*> = sa.b0_2

fun f(): KSerializer<*> = sa.k0_2

fun g(): KSerializer<*> = sa.u0_2

fun <T> h(elementSerializer: KSerializer<T>): KSerializer<*> = sa.f(elementSerializer)

fun i(): KSerializer<*> = sa.f1_2

/**
 * The result is star-projected, so callers lose the key and value types and must cast before they
 * can use it typed.
 */
fun <K, V> j(keySerializer: KSerializer<K>, valueSerializer: KSerializer<V>): KSerializer<*> =
    sa.i1(keySerializer, valueSerializer)

fun <K, V> k(keySerializer: KSerializer<K>, valueSerializer: KSerializer<V>): KSerializer<*> =
    sa.a1_2(keySerializer, valueSerializer)

fun l(): KSerializer<*> = sa.r1_2

fun <K, V> m(keySerializer: KSerializer<K>, valueSerializer: KSerializer<V>): KSerializer<*> =
    sa.x1_2(keySerializer, valueSerializer)

fun <T> n(elementSerializer: KSerializer<T>): KSerializer<*> = sa.c1_2(elementSerializer)

fun o(): KSerializer<*> = sa.u2_2

fun <A, B, C> p(
    aSerializer: KSerializer<A>,
    bSerializer: KSerializer<B>,
    cSerializer: KSerializer<C>
): KSerializer<*> = sa.c3_2(aSerializer, bSerializer, cSerializer)

fun q(): KSerializer<*> = sa.f3_2

fun r(): KSerializer<*> = sa.i3_2

fun s(): KSerializer<*> = sa.l3_2

fun t(): KSerializer<*> = sa.o3_2

/**
 * The cast to KSerializer<T?> cannot be checked at runtime because of type erasure, so the warning
 * is suppressed.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> KSerializer<T>.u(): KSerializer<T?> {
    // If descriptor.b() is true, the receiver itself is returned, only retyped; otherwise sa.s1_2
    // builds a separate serializer from it.
    if (descriptor.b()) {
        return this as KSerializer<T?>
    }
    return sa.s1_2(this)
}

fun kotlin.p.a_2.v(): KSerializer<*> = sa.g3_2

fun kotlin.r_2.a_2.w(): KSerializer<*> = sa.j3_2

fun kotlin.t_2.a_2.x(): KSerializer<*> = sa.m3_2

fun kotlin.w_2.a_2.y(): KSerializer<*> = sa.p3_2

/**
 * Unit has a single instance, so this function is called as Unit.z().
 */
fun Unit.z(): KSerializer<*> = sa.q3_2
