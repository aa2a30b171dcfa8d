package com.velraro.ble.bean

/**
 * LED readings are Long, wider than the Int action field.
 */
data class HRSCmdResponse (

    /**
     * 动作
     */
    val action: Int,

    /**
     * GREEN LED
     */
    val greeenLed: Long,

    /**
     * RED LED
     */
    val redLed: Long,

    /**
     * IR LED
     */
    val irLed: Long
)
