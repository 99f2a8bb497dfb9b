package app.dispatch

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

internal object MainDispatchers {
    @Volatile
    private var choreographer: Choreographer? = null

    // Null when the main-thread dispatcher could not be created.
    @JvmField
    val Main: MainDispatcher? = runCatching {
        // Any exception here leaves Main null rather than failing initialization of this object.
        HandlerDispatcher(createHandler(Looper.getMainLooper(), true))
    }.getOrNull()

    /**
     * Creates a [Handler] for the provided [Looper].
     */
    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean) =
        if (async) {
            // Async handler obtained through the static Handler.createAsync factory,
            // or a plain handler on platforms where that factory does not exist.
            try {
                Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(
                    /* static receiver */
                    null, looper
                ) as Handler
            } catch (e: NoSuchMethodException) {
                Handler(looper)
            }
        } else {
            // Plain handler: its messages are not async, so looper sync barriers hold them.
            Handler(looper)
        }

    /**
     * Creates a [MainDispatcher] for the provided [Handler].
     */
    @JvmStatic
    fun Handler.asDispatcher(name: String? = null): MainDispatcher =
        HandlerDispatcher(this, name)
}
