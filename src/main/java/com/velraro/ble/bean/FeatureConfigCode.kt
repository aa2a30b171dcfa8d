package com.velraro.ble.bean

/**
 * Codes are plain vals, not const, so they cannot be used as annotation arguments.
 */
object FeatureConfigCode {

    /**
     * Handheld bright screen
     */
    val CODE_HAND_SCREEN = 6

    /**
     * Not disturb
     */
    val CODE_NOT_DISTURB = 7

    /**
     * Clock reminder
     */
    val CODE_CLOCK_REMINDER = 8

    /**
     * AUDIO_BT
     */
    val CODE_AUDIO_BT = 9

    /**
     * Log
     */
    val CODE_LOG = 0x81
}
