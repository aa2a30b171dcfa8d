/*
 * Immutable sleep summary: start and end as hour-minute pairs, Int totals, and a detail list that
 * equality compares by contents.
 */
package com.velraro.ble.bean

data class SleepBean(
    val statisticTime:Long,
    val startSleepHour:Int,
    val startSleepMinute:Int,
    val endSleepHour:Int,
    val endSleepMinute:Int,
    val totalTimes:Int,
    val deepSleepTimes:Int,
    val lightSleepTimes:Int,
    val wakeupTimes:Int,
    val sleepDetailList: List<SleepDetailBean>,

)
