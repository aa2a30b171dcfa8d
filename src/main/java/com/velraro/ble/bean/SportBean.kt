/*
 * Holds one sport session: an Int type, start and end times, totals for steps, distance and
 * calories, and a list of SportDetailBean samples.
 */
package com.velraro.ble.bean

data class SportBean(
    val type:Int,
    val startTime:Long,
    val endTime:Long,
    val totalStep:Int,
    val totalDistance:Int,
    val totalCalories:Int,

    val sportDetailList:List<SportDetailBean>
){
    /**
     * The list prints through each element's SportDetailBean.toString, so every sample appears
     * inline.
     */
    override fun toString(): String {
        return "SportBean(type=$type, startTime=$startTime, endTime=$endTime, totalStep=$totalStep, totalDistance=$totalDistance, totalCalories=$totalCalories, sportDetailList=$sportDetailList)"
    }
}
