/*
 * Sets one base header on a FuelManager by copying the existing headers, or none, into a new map.
 */
package app.util

import com.github.kittinunf.fuel.core.FuelManager

fun FuelManager.putBaseHeader(key: String, value: String) {
    val headers = baseHeaders ?: mapOf()
    val newHeaders = HashMap<String, String>()
    newHeaders.putAll(headers)

    newHeaders.put(key, value)
    baseHeaders = newHeaders
}
