/*
 * Holds a float body temperature and the time it was obtained.
 */
package com.velraro.ble.bean

data class BodyTemperatureBean(
    val temperature: Float,//体温值
    val time: Long//体温值获得的时间
)
