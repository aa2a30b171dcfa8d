/*
 * Bundles fifteen latest readings into one immutable data class, with equality and copy generated
 * from them.
 */
package com.velraro.ble.bean

/**
 * Every field is Int except bodyTemperature, which is a Float.
 */
data class LastDataBean(
    val step: Int,
    val sleepTime: Int,
    val ecg: Int,
    val heartRate: Int,
    val bloodOxygen: Int,
    val bloodHighPressure: Int,
    val bloodLowPressure: Int,
    val sportType: Int,
    val distance: Int,
    val totalCalorie: Int,
    val totalDistance: Int,
    val bodyTemperature: Float,
    val hrv: Int,
    val pressure: Int,
    val batteryLevel: Int,
)
