/*
 * Holds an Int enable flag and start/end times as hour-minute pairs.
 */
package com.velraro.ble.bean

data class HandScreenBean(
    val enable: Int,
    val startHour: Int,
    val startMin: Int,
    val endHour: Int,
    val endMin: Int
)
