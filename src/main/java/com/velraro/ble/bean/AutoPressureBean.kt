package com.velraro.ble.bean

//紧张度
data class AutoPressureBean(
    val pressure: Int,//紧张度
    val time: Long//测量紧张度的时间
)
