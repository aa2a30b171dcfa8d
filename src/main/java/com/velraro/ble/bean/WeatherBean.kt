package com.velraro.ble.bean

/**
 * Three groups in order: current weather with temperature and range, then two more groups each
 * holding weather, low and high.
 */
data class WeatherBean(
    /**
     * @param temperature 当前温度
     * @param lowTemperature 最低温度
     * @param highTemperature 最高温度
     * @param weather1 分组2--
     * @param weather2 分组3--
     */
    val weather: Int,
    val temperature: Int,
    val lowTemperature: Int,
    val highTemperature: Int,
    val weather1: Int,
    val lowTemperature1: Int,
    val highTemperature1: Int,
    val weather2: Int,
    val lowTemperature2: Int,
    val highTemperature2: Int
)
