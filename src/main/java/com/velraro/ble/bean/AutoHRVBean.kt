/*
 * Holds an HRV value with the time the callback reported it.
 */
package com.velraro.ble.bean

data class AutoHRVBean(
    val hrv: Int,
    val time: Long//hrv回调的时间
)
