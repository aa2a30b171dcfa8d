/*
 * One feature setting: opCode, enable flag, clock text, two MAC strings.
 */
package com.velraro.ble.bean

data class FeatureConfigBean(
    val opCode: Int,

    val enable: Int,

    val clock: String,

    val audioMac: String,
    val phoneMac: String)
