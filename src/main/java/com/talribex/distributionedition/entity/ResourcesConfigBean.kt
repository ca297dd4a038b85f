/*
 * Realm-persisted configuration row with host, amapkey, two Int settings and two Long settings
 * (ttl 7, ttlb 20 by default); every parameter has a default so Realm can build an empty instance.
 */
package com.talribex.distributionedition.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ResourcesConfigBean(@PrimaryKey
                               var id: Int = 0,
                               var host: String = "",
                               var amapkey: String = "",
                               /**定位*/
                               var lbs: Int = 0,
                               /**规划*/
                               var line: Int = 0,
                               /**前台*/
                               var ttl: Long = 7,
                               /**后台*/
                               var ttlb: Long = 20
): RealmObject() {
    /**
     * Prints every field, tagging lbs, line, ttl and ttlb with the labels from their field
     * comments for readable logs.
     */
    override fun toString(): String {
        return "ResourcesConfigBean(id=$id, host=$host, amapkey=$amapkey, 定位lbs=$lbs, 规划line=$line, 前台ttl=$ttl, 后台ttlb=$ttlb)"
    }
}
