/*
 * Plain data holder whose property names match their JSON keys exactly.
 */
package com.talribex.distributionedition.bean

/**
 * Only scene, status, train_id, exam and enable are var, so only they can change after
 * construction.
 */
data class RegisterProcessBean(
    val agent_id: Int,
    val apply_time: String,
    val box: Int,
    val clothes: Int,
    val create_time: String,
    val id: Int,
    val insure: Int,
    val ks_id: Int,
    val raincoat: Int,
    val reason: String,
    var scene: Int,
    var status: Int,
    var train_id: Int,
    val update_time: String,
    var exam: Int,
    var enable: Int
)
