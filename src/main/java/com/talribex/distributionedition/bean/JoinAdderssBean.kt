/*
 * Gson model of a three-level region tree: the list holds provinces, whose children are cities,
 * whose children are plain Items. Every level inherits id, full_name, label and value from Item.
 * Setters are private or absent, so values are set only when Gson fills them in.
 */
package com.talribex.distributionedition.bean

import com.google.gson.annotations.SerializedName

data class JoinAdderssBean(
    @SerializedName("list")
    val items: List<Province>
) {


   open class Item() {
        @SerializedName("id")
        var id:Int=0
       private set

        @SerializedName("full_name")
        val fullName: String = ""


        @SerializedName("label")
        val label: String = ""

        @SerializedName("value")
        val value: String = ""


    }

    class Province : Item() {
        @SerializedName("children")
        var cityList: List<City>? = null
            private set
    }

    class City : Item() {
        @SerializedName("children")
        var area: List<Item>? = null
            private set
    }
}
