package com.velraro.ble.bean

/**
 * 来电提醒
 * */
class IncomingCallNotificationBean(
    val name: String,
    val phone: String,
    val time: Long,
    val type: Int
)
