@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.platform

import java.util.concurrent.ConcurrentMap
import kotlin.random.FallbackThreadLocalRandom
import kotlin.random.Random

abstract class PlatformSupport {
    abstract fun getTimeSource(): kotlin.time.c

    /**
     * If the method was not found, this does nothing and the exception is not attached.
     */
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // This method uses reflection to call Throwable.addSuppressed() (if supported by the JDK).
        ThrowableMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    /**
     * Returns an empty list when the method is missing or returns null.
     */
    open fun getSuppressed(exception: Throwable): List<Throwable> {
        // This method uses reflection to call Throwable.getSuppressed() (if supported by the JDK)
        return (ThrowableMethods.getSuppressedMethod?.invoke(exception) as Array<Throwable>?)?.asList() ?: emptyList()
    }

    open fun createRandom(): Random = FallbackThreadLocalRandom()

    abstract fun putIfAbsent(map: ConcurrentMap<Any?, Any?>, key: Any, value: Any): Any?

    abstract fun getOrPut(map: Map<Any?, Any?>, key: Any, default: Any): Any

    // Reflective handles to Throwable's suppression methods, resolved once.
    object ThrowableMethods {
        /**
         * Requires exactly one Throwable parameter, so an overload with another signature cannot
         * match.
         */
        val addSuppressedMethod =
            Throwable::class.java.methods.find { method ->
                method.name == "addSuppressed" &&
                        method.parameterTypes.singleOrNull() == Throwable::class.java
            }
        /**
         * Matched by name alone; Throwable declares only the no-argument public form.
         */
        val getSuppressedMethod =
            Throwable::class.java.methods.find { method ->
                method.name == "getSuppressed"
            }
    }
}
