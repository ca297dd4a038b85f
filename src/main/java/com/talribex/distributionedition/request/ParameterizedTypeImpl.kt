/*
 * Describes the type ResponseBean<clz> at runtime, with no owner type, so Gson can parse a
 * response bean with the right element class.
 */
package com.talribex.distributionedition.request

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ParameterizedTypeImpl(private val clz: Class<*>) : ParameterizedType {
    override fun getActualTypeArguments(): Array<Type> {
        return arrayOf(clz)
    }

    override fun getOwnerType(): Type? {
        return null
    }

    override fun getRawType(): Type {
        return ResponseBean::class.java
    }
}
