/*
 * Realm object keyed by orderCode, keeping a RealmList of contact strings, one record per order
 * code.
 */
package com.talribex.distributionedition.entity

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PhoneRecord(@PrimaryKey
                        var orderCode: String? = null,
                        var contact: RealmList<String>? = null): RealmObject() {

}
