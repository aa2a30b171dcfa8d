/*
 * Pairs a blood oxygen value with the time it was collected.
 */
package com.velraro.ble.bean

data class AutoBloodOxygenBean(
    val bloodOxygen: Int,//血氧
    val time: Long//血氧采集时间
)
