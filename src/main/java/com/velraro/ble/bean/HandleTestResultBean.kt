/*
 * Groups four Int fields and a Long timestamp into one immutable value.
 */
package com.velraro.ble.bean

data class HandleTestResultBean(
    val type: Int,
    val status: Int,
    val data: Int,
    val extData: Int,
    val timestamp: Long
)
