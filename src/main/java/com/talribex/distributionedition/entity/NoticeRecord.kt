/*
 * Realm object holding only a primary-key id, so each notice id is stored once.
 */
package com.talribex.distributionedition.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class NoticeRecord(@PrimaryKey
                        var id: String? = null): RealmObject() {

}
