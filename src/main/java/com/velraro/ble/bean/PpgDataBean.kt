/*
 * Immutable packet holder; the generated equals compares acData by array reference, not by its
 * contents.
 */
package com.velraro.ble.bean

data class PpgDataBean(
    val type: Int,
    val packageNums: Int,
    val index: Int,
    val temp: Short,
    val utcStamps: Int,
    val coordinateBean: CoordinateBean,
    val dcData: Short,
    val acData: ShortArray
)
