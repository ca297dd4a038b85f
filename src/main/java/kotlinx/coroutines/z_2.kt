package kotlinx.coroutines

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/**
 * Internal state of a job that completed exceptionally.
 *
 * @param cause the exceptional completion cause.
 * @param handled whether the exception has already been handled.
*/
public open class z_2(
    cause: Throwable,
    handled: Boolean = false
) {
    @JvmField public val a: Throwable = cause
    /**
     * Kept as an Int because the updater needs a volatile int field: 0 means unhandled, 1 means
     * handled.
     */
    @Volatile
    private var _handled = if (handled) 1 else 0
    /** Whether the exception has been handled. */
    public fun a(): Boolean = _handled != 0
    /** Marks the exception as handled; returns `false` if it already was. */
    public fun b(): Boolean = b.compareAndSet(this, 0, 1)
    override fun toString(): String = "${o0_2.a(this)}[$a]"

    companion object {
        /**
         * The string must match the property name "_handled" exactly. If the property is renamed,
         * the updater fails when the class initializes.
         */
        private val b = AtomicIntegerFieldUpdater.newUpdater(z_2::class.java, "_handled")
    }
}
