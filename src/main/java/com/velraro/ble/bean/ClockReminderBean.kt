package com.velraro.ble.bean

/**
 *闹钟提醒
 */
data class ClockReminderBean(
    val id: Int, //编号
    val enable: Int, //是否启用
    val hour: Int, //小时
    val min: Int, //分钟
    val oneTimeEnable: Int, //单次启用
    val day1Enable: Int, //第1天启用
    val day2Enable: Int, //第2天启用
    val day3Enable: Int, //第3天启用
    val day4Enable: Int, //第4天启用
    val day5Enable: Int, //第5天启用
    val day6Enable: Int, //第6天启用
    val day7Enable: Int,//第7天启用
)
