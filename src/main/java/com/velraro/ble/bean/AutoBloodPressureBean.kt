/*
 * Holds one low and high blood pressure pair with its timestamp.
 */
package com.velraro.ble.bean

data class AutoBloodPressureBean(
    val lowBloodPressure: Int,
    val highBloodPressure: Int,
    val time: Long
)
