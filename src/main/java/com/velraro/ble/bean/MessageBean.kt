package com.velraro.ble.bean

/**
 * 消息
 * */
data class MessageBean(
    val name: String,
    val phone: String,
    val time: Long,
    val content: String
)
