/*
 * Immutable drink-water reminder settings: an enable flag, an active window, a reminder interval
 * and a separate do-not-disturb window, each time split into hour and minute.
 */
package com.velraro.ble.bean

/**
 * No range checks are made here; values are stored as given.
 */
data class DrinkWaterReminderBean (

    /**
     * 功能启用
     */
    val enable: Int,

    /**
     * 开始时
     */
    val startHour: Int,

    /**
     * 开始分
     */
    val startMin: Int,

    /**
     * 结束时
     */
    val endHour: Int,

    /**
     * 结束分
     */
    val endMin: Int,

    /**
     * 提醒间隔
     */
    val interval: Int,

    /**
     * 勿扰开始时
     */
    val notDisturbStartHour: Int,

    /**
     * 勿扰开始分
     */
    val notDisturbStartMin: Int,

    /**
     * 勿扰结束时
     */
    val notDisturbEndHour: Int,

    /**
     * 勿扰结束分
     */
    val notDisturbEndMin: Int

)
