/*
 * Lets a coroutine await the user center request, pairing the Fuel request with the deserializer
 * that parses its body.
 */
package com.talribex.distributionedition.request

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.awaitResponseResult

internal class ApiUserCenterAwaitResponse<T : Any> (
        private val request: Request,
        private val deserializable: Deserializable<T>,
) {

    /**
     * Returns Fuel's triple of request, response and result.
     */
    suspend operator fun invoke() = request.awaitResponseResult(deserializable)

}
