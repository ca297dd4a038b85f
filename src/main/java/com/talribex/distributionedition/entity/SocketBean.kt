/*
 * Stores a pushed message in Realm, keyed by msgId; every constructor parameter has a default,
 * which gives Realm the no-argument constructor it needs.
 */
package com.talribex.distributionedition.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * 推送的bean
 */
open class SocketBean(
    var id:Int = 0,
    var type:String? = null, //类型
    var action:Boolean = false,
    var title:String? = null,
    var content:String? = null,
    @PrimaryKey
    var msgId:String? = null,
    var sound:String? = null, //声音
    var data:String? = null, //消息携带数据
    var time:Long = 0
) : RealmObject() {

    /**
     * Prints all nine fields, content and data included.
     */
    override fun toString(): String {
        return "SocketBean(id=$id, type=$type, action=$action, title=$title, content=$content, msgId=$msgId, sound=$sound, data=$data, time=$time)"
    }
}
