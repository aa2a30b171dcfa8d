/*
 * Holds one sleep summary. It has a statistic timestamp, the sleep start and end as hour and
 * minute pairs, and Int counts for total, deep, light and wakeup times.
 */
package com.velraro.ble.bean

data class SleepHeaderBean(
    val statisticTime:Long,

    val startSleepHour:Int,
    val startSleepMinute:Int,
    val endSleepHour:Int,
    val endSleepMinute:Int,

    val totalTimes:Int,
    val deepSleepTimes:Int,
    val lightSleepTimes:Int,
    val wakeupTimes:Int,
){
    /**
     * Lists all nine properties in declaration order, in the same format a data class would
     * generate.
     */
    override fun toString(): String {
        return "SleepHeaderBean(statisticTime=$statisticTime, startSleepHour=$startSleepHour, startSleepMinute=$startSleepMinute, endSleepHour=$endSleepHour, endSleepMinute=$endSleepMinute, totalTimes=$totalTimes, deepSleepTimes=$deepSleepTimes, lightSleepTimes=$lightSleepTimes, wakeupTimes=$wakeupTimes)"
    }
}
