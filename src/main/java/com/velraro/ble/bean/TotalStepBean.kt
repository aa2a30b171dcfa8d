/*
 * Immutable record pairing a Long date with integer step, calorie and distance totals.
 */
package com.velraro.ble.bean

data class TotalStepBean(
    val date: Long,
    val step: Int,
    val calories: Int,
    val distance: Int
)
