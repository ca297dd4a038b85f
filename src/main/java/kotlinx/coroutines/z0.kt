/*
 * Holds shared g0_2 instances in static fields; a() and b() return fields b and d, while c() reads
 * another object.
 */
package kotlinx.coroutines

import kotlinx.coroutines.scheduling.b_2

/**
 * Groups the shared dispatcher instances.
 */
public object z0 {
    @JvmField
    public val b: g0_2 = kotlinx.coroutines.scheduling.c_2.h

    @JvmStatic
    public fun a(): g0_2 = b

    @JvmStatic
    public fun c(): b2_2 = kotlinx.coroutines.internal.q_2.c

    @JvmField
    public val d: g0_2 = b_2.c

    @JvmStatic
    public fun b(): g0_2 = d

    /**
     * This field is separate from c(), which returns a b2_2.
     */
    @JvmField
    public val c: g0_2 = o2.b
}
