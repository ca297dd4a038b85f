/*
 * Pairs a count with a list of ListBean entries; nothing here checks that count matches the list
 * size.
 */
package com.talribex.distributionedition.bean

data class CityBean(
    val count: Int,
    val list: List<ListBean>
) {
    data class ListBean(
        val agent_id: String,
        val code: String,
        val enabled: Int,
        val id: Int,
        val letter: String,
        val name: String,
        val full_name: String
    )
}
