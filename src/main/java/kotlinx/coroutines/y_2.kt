package kotlinx.coroutines

/**
 * State of a continuation that has completed.
 *
 * @param result the result the continuation completed with.
 * @param cancelHandler handler that was registered for cancellation.
 * @param onCancellation callback to invoke on cancellation.
 * @param cancelCause the cause of cancellation, or `null` if it was not cancelled.
 */
internal class y_2(
    result: Any?,
    cancelHandler: m_2? = null,
    onCancellation: ((cause: Throwable) -> Unit)? = null,
    idempotentResume: Any? = null,
    cancelCause: Throwable? = null
) {
    @JvmField val a: Any? = result
    @JvmField val b: m_2? = cancelHandler
    @JvmField val c: ((cause: Throwable) -> Unit)? = onCancellation
    @JvmField val d: Any? = idempotentResume
    @JvmField val e: Throwable? = cancelCause

    /** Returns a copy with the given values replaced. */
    fun a(
        result: Any? = this.a,
        cancelHandler: m_2? = this.b,
        onCancellation: ((cause: Throwable) -> Unit)? = this.c,
        idempotentResume: Any? = this.d,
        cancelCause: Throwable? = this.e
    ): y_2 = y_2(result, cancelHandler, onCancellation, idempotentResume, cancelCause)

    /** Whether the continuation was cancelled. */
    fun c(): Boolean = e != null

    /** Invokes the cancel handler and the cancellation callback with [cause]. */
    fun d(cont: p_2<*>, cause: Throwable) {
        // Runs the cancel handler first and the onCancellation callback second. Each is skipped
        // when null, so a state with neither does nothing.
        b?.let { cont.o(it, cause) }
        c?.let { cont.p(it, cause) }
    }

    /**
     * All five fields must match. Two states that differ only in cancelCause are unequal, so a
     * cancelled copy never equals its uncancelled source.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is y_2) return false
        if (a != other.a) return false
        if (b != other.b) return false
        if (c != other.c) return false
        if (d != other.d) return false
        if (e != other.e) return false
        return true
    }

    /**
     * Uses the same fields as equals, with multiplier 31 and null counted as 0. For example, if
     * only a is set and its hash is 1, the result is 31^4 = 923521.
     */
    override fun hashCode(): Int {
        var hash = a?.hashCode() ?: 0
        hash = hash * 31 + (b?.hashCode() ?: 0)
        hash = hash * 31 + (c?.hashCode() ?: 0)
        hash = hash * 31 + (d?.hashCode() ?: 0)
        hash = hash * 31 + (e?.hashCode() ?: 0)
        return hash
    }

    override fun toString(): String =
        "CompletedContinuation(result=$a, cancelHandler=$b, onCancellation=$c, idempotentResume=$d, cancelCause=$e)"
}
