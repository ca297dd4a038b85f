package com.talribex.distributionedition.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * 用户基本信息
 */
open class User(
	@PrimaryKey
	var id: Int = 0,
	var uuid: String? = null,
	var latitude: Double? = null,    // 纬度
	var longitude: Double? = null,   // 经度
	var userId: Int? = null,
	var userName: String? = null,
	var userPhone: String? = null,
	var key: String? = null,
	var lmId: String? = null,
	var enable: Int? = null
) : RealmObject()
