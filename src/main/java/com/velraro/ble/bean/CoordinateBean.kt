package com.velraro.ble.bean

/**
 * Data class, so two readings with the same X, Y and Z compare equal.
 */
data class CoordinateBean (

    /**
     * 加速度 X
     */
    var coX: Short,

    /**
     * 加速度 Y
     */
    var coY: Short,

    /**
     * 加速度 Z
     */
    var coZ: Short
)
