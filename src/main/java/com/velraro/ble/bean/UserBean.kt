/*
 * Immutable integer record of sex, height, weight and a year-month-day date.
 */
package com.velraro.ble.bean

data class UserBean(
    val sex: Int,
    val height: Int,
    val weight: Int,
    val year: Int,
    val month: Int,
    val day: Int
)
