/*
 * Pairs one ECG sample value with its Long timestamp.
 */
package com.velraro.ble.bean

data class EcgBean (

    /**
     * 心电图
     */
    val ecg: Int,

    /**
     * 时间戳
     */
    val time: Long,
)
