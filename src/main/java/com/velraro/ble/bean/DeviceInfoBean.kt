/*
 * Immutable record of device details: project and feature-source indices, hardware model, region
 * code, dial shape and size, firmware and protocol versions.
 */
package com.velraro.ble.bean

/**
 * A data class, so two records with equal fields compare equal.
 */
data class DeviceInfoBean (

    /**
     * 项目索引
     */
    val projectIndex: Int,

    /**
     * 功能支持源
     */
    val source:Int,

    /**
     * 设备型号（硬件）
     */
    val model:String,

    /**
     * 地域代码
     */
    val area:Int,

    /**
     * 表盘形状
     */
    val dialShape: Int,

    /**
     * 表盘宽度
     */
    val dialWidth: Int,

    /**
     * 表盘高度
     */
    val dialHeight: Int,

    /**
     * 固件版本号
     */
    val firmwareVersion: String,

    /**
     * 协议版本号
     */
    val protocolVersion: String,

    /**
     * 适配的表盘数量
     */
    val adaptationNum: String

)
