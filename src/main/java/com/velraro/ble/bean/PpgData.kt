/*
 * Holds one indexed record of Short values, a CoordinateBean, two UShort fields and a checksum.
 */
package com.velraro.ble.bean

import kotlin.UShort

data class PpgData(
    val index: Int,
    val acData: Short,
    val dcData: Short,
    val temp: Short,
    val coordinateBean: CoordinateBean,
    val reserver: UShort,
    val reserverPl: UShort,
    val checksum: Short
)
