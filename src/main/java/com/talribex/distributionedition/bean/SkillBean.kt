/*
 * Models a Gson-parsed reply holding a dan value and a list of nested skill entries.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

data class SkillBean(
    @SerializedName("dan")
    val dan: Int,
    @SerializedName("skill")
    val skill: List<Skill>
) {
    /**
     * Each entry maps the JSON keys id, name and status one to one.
     */
    data class Skill(
        @SerializedName("id")
        val id: Int,
        @SerializedName("name")
        val name: String,
        @SerializedName("status")
        val status: Int,
    )
}
