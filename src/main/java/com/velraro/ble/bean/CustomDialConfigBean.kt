/*
 * Mutable custom dial settings; as a plain class it gets no generated equals or copy.
 */
package com.velraro.ble.bean

class CustomDialConfigBean (

    /**
     * 时间坐标x
     */
    var timePosition: Int,

    /**
     * 时间色素
     */
    var timeUpData: Int,

    /**
     * 分钟色素
     */
    var timeDownData: Int,

    /**
     * 时钟颜色
     */
    var textColor: Int
)
