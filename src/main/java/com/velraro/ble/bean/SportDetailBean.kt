/*
 * Holds one timed sample within a SportBean list, with heart rate, step and distance as Int
 * values.
 */
package com.velraro.ble.bean

data class SportDetailBean(
    val time:Long,
    val heartRate:Int,
    val step:Int,
    val distance:Int
){
    override fun toString(): String {
        return "SportDetailBean(time=$time, heartRate=$heartRate, step=$step, distance=$distance)"
    }
}
