/*
 * Persists one statistics record in Realm: start and change times, a loop count starting at 1, a
 * duration, a cycle length and upload and success flags.
 */
package com.talribex.distributionedition.entity

import com.talribex.distributionedition.service.StatisticsService
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * 数据统计
 */
open class Statistics : RealmObject() {
    /**
     * Each new instance takes id 1 unless it is set, so records left unset share one primary key.
     */
    @PrimaryKey
    var id:Long = 1

    var uu_id:String? = null
    var startTime:Long = 0

    var changeTime:Long = 0

    var count:Int = 1 // 循环次数

    var duration:Long = 0 // 时长

    var cycle:Long = StatisticsService.period //循环时长

    var data:String = ""

    var isUpload:Boolean = false //是否提交过服务器

    var isSuccess:Boolean = false //是否成功

    override fun toString(): String {
        return "Statistics(id=$id, uu_id=$uu_id, startTime=$startTime, changeTime=$changeTime, count=$count, duration=$duration, cycle=$cycle, data='$data', isUpload=$isUpload, isSuccess=$isSuccess)"
    }
}
