/*
 * Models one page of an order list: OrderBean holds the page's ListBean entries along with count,
 * pagesize and pages. Each entry carries source and target coordinates, contacts, price, state and
 * display fields, plus a list of Label name/color pairs. Several entry fields are var, so they can
 * be changed after the entry is built.
 */
package com.talribex.distributionedition.bean

import java.util.ArrayList

/**
 * Equality and toString come from all four fields; list is a mutable ArrayList, so entries can be
 * added or removed in place.
 */
data class OrderBean(
        val list: ArrayList<ListBean>,
        val count: Int,
        val pagesize: Int,
        val pages: Int
) {
    /**
     * premium_id is the only parameter with a default (0), so every other one must be passed. The
     * generated equals and hashCode cover the var properties too, so changing one while the entry
     * sits in a hash set or map changes its hash.
     */
    data class ListBean(
            val distance: Float,
            val order_code: String,
            val order_state: Int,
            val require: String,
            val pay: Int,
            val price: Double,
            val source: String,
            var source_lat: Double,
            var source_lng: Double,
            val source_number: String,
            val source_person: String,
            val tag: List<String>,
            val target_number: String,
            val target: String,
            val target_lat: Double,
            val vip: Boolean,
            val target_lng: Double,
            val target_person: String,
            val tip: String,
            val note: String?,
            val icon: Int,
            val order_type: Int,
            val waiting_time: Long,
            val order_typename: String,
            var startDistance: Float,//接送员到订单商家的距离
            var premium_id: Int = 0,
            var premium_price: Double,
            var submit: String,
            var redirect: Int,
            var webview: String,
            var hide: Int,
            var hide_desc: String, //提示文字
            val label: List<OrderBean.Label>,
            val pre_time:String,//预计到达时间
            val order_sourcename: String
    ) {
        // String fields are quoted, unlike the generated data class form
        override fun toString(): String {
            // note is nullable and is printed without quotes, so a null prints as note=null; tag
            // and label use their own list toString.
            return "ListBean(distance=$distance, order_code='$order_code', order_state=$order_state" +
                    ", require='$require', pay=$pay, price=$price, source='$source'" +
                    ", source_lat=$source_lat, source_lng=$source_lng, source_number='$source_number'" +
                    ", source_person='$source_person', tag=$tag, target_number='$target_number'" +
                    ", target='$target', target_lat=$target_lat, vip=$vip, target_lng=$target_lng" +
                    ", target_person='$target_person', tip='$tip', note=$note" +
                    ", icon=$icon, order_type=$order_type, waiting_time=$waiting_time" +
                    ", order_typename='$order_typename', startDistance=$startDistance, premium_id=$premium_id" +
                    ", premium_price=$premium_price, submit='$submit', redirect=$redirect" +
                    ", webview='$webview', hide=$hide, hide_desc='$hide_desc', label=$label" +
                    ", pre_time='$pre_time', order_sourcename='$order_sourcename')"
        }
    }

    /**
     * name is fixed once built, while color is var and can be reassigned.
     */
    data class Label(
            val name: String,
            var color: String
    )

}
