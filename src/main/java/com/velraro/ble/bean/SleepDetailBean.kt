/*
 * Holds one sleep segment, with start and end times as Long values and an Int sleep type.
 */
package com.velraro.ble.bean

data class SleepDetailBean(
    val startTime:Long,
    val endTime:Long,
    val sleepType:Int
){
    override fun toString(): String {
        return "SleepDetailBean(startTime=$startTime, endTime=$endTime, sleepType=$sleepType)"
    }
}
