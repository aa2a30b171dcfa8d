/*
 * Immutable record of step and calorie counts over a Long start-to-end time span.
 */
package com.velraro.ble.bean

data class SegmentStepBean(
    val step: Int,
    val calories: Int,
    val startTime:Long,
    val endTime:Long
)
