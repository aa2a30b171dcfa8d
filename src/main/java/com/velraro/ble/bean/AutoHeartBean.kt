/*
 * Pairs a heart rate value with the time it was measured.
 */
package com.velraro.ble.bean

data class AutoHeartBean(
    val heartRate: Int,//心率值
    val time: Long//测量心率值的时间
)
