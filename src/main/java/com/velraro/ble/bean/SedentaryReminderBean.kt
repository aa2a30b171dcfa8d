package com.velraro.ble.bean

/**
 * Every field is a raw Int, including enable. Nothing here checks hour or minute ranges, or that
 * the start time comes before the end time.
 */
data class SedentaryReminderBean(
    val enable: Int,
    val startHour:Int,
    val startMin:Int,
    val endHour: Int,
    val endMin: Int,
    val  interval: Int ,//Sedentary reminder duration
    val notDisturbStartHour: Int,//Hour of disturbance free start
    val notDisturbStartMin:Int,//Minutes of disturbance free start
    val notDisturbEndHour: Int,//Hours without disturbance ended
    val notDisturbEndMin :Int,//Disturbance free end minutes
    val stepThreshold: Int// Step threshold
)
