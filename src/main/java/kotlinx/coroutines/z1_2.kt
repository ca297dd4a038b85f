/*
 * Creates the coroutine body at construction and starts it only when m0 runs.
 */
package kotlinx.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

/**
 * 先创建协程体，在 [m0] 时才启动的协程
 */
internal class z1_2<T>(
    parentContext: CoroutineContext,
    block: suspend k0_2.() -> T
): s0<T>(parentContext, false) {

    /**
     * Creating it unintercepted does not start it.
     */
    private val c = block.createCoroutineUnintercepted(this, this)

    override fun m0() {
        t1.a_2.b(c, this)
    }
}
