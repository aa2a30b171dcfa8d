package com.velraro.ble.bean

/**
 *自动测量配置
 */
data class AutoTestConfig(
    val type: Int,//测量的数据类型
    val enable: Int,//是否启用
    val interval: Int//间隔
)
