package com.velraro.ble.bean

/**
 * 勿扰模式
 * */
data class NotDisturbBean(
    val enable: Int,
    val startHour: Int,
    val startMin: Int,
    val endHour: Int,
    val endMin: Int
)
